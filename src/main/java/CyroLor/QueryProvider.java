/*
 * Base for providers that build a query string for one object. buildSoql prefers SOQL rendered
 * from the parsed WHERE clause over the request's SOQL parameter. buildQuery places that text
 * after a scoped SELECT; without it, buildQuery uses a paged clause from the stored next-page
 * token or, failing that, a plain FROM clause.
 */
package CyroLor;

abstract class QueryProvider
{
  protected final ExecutionRequest request;
  protected final QueryBuilder builder;
  protected final boolean strict;
  protected final String alias;
  protected final String objectName;

  public QueryProvider(final ExecutionRequest request, final QueryBuilder builder, final String alias, final String objectName, final boolean strict)
  {
    this.request = request;
    this.builder = builder;
    this.strict = strict;
    this.alias = alias;
    this.objectName = objectName;
  }

  protected String buildSoql(final RequestContext requestInfo) throws SfException
  {
    // The parsed query comes from the "query" attribute. The rendered WHERE replaces the parameter
    // only when it is non-empty.
    QueryHolder holder = (QueryHolder)requestInfo.getAttribute("query");
    String clause = requestInfo.param("SOQL");

    if (!PlatformUtils.isEmpty(ConfigParser.toSoql((Predicate)holder.getCommand().getWhere(), "SOQL"))) {
      clause = ConfigParser.toSoql((Predicate)holder.getCommand().getWhere(), "SOQL");
    }

    return clause;
  }

  protected String buildQuery(final RequestContext requestInfo, final RecordMap ids) throws SfException
  {
    ServiceContext info = (ServiceContext)requestInfo.getAttribute("connection");
    String soql = buildSoql(requestInfo);
    String clause = builder.selectList();

    if (!PlatformUtils.isEmpty(soql)) {
      String scope = info.get("FilterScope");
      // The FilterScope value from the connection attribute goes to withScope together with the
      // builder's select list.
      String select = QueryBuilder.withScope("SELECT " + clause + " FROM " + objectName, null, scope);
      return select + " " + soql;
    }

    // Paging applies only when the "pageprovider" attribute is a PagingCursor, and the token is
    // read from ids under "rows@next".
    if (requestInfo.getAttribute("pageprovider") instanceof PagingCursor) {
      String[] split = splitPageToken(ids.get("rows@next"));
      return builder.pagedClause(objectName, split[0], split[1]);
    }

    return builder.fromClause(objectName);
  }

  protected boolean hasFlatCommand(final QueryHolder holder)
  {
    SqlCommand command = holder.getCommand();
    // A holder with no command counts as not flat.
    if (command == null) {
      return false;
    }

    return (command.isFlat());
  }

  protected ColumnInfo getColumnInfo(final RequestContext requestInfo) throws SfException
  {
    QueryHolder holder = (QueryHolder)requestInfo.getAttribute("query");
    return QueryUtil.describeColumns(holder.getCommand());
  }

  private String[] splitPageToken(final String value)
  {
    // A missing or empty token gives two empty parts. Otherwise the first eleven characters are
    // dropped and the rest is split on colons; the first two parts become the page arguments.
    if (PlatformUtils.isEmpty(value)) {
      return new String[] { "", "" };
    }

    return PlatformUtils.split(value.substring(11), ":");
  }
}
