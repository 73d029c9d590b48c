package CyroLor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Writes the SOQL query of a SELECT over one object: the fields it reads, the WHERE parts that
 * SOQL can take, and, when the server's answer is the whole answer, the aggregation, ORDER BY and
 * LIMIT. What it cannot write it tells the optimizer through the hook.
 */
final class QueryBuilder {
    private final ServiceContext connection;
    private final ObjectDescription query;
    private final OptimizerHook hook;
    private final QueryBridge bridge;
    /**
     * Writes the WHERE parts and the fields; aggregateCriteria, built with true, writes only the
     * HAVING condition.
     */
    private final CriteriaGenerator criteria = new CriteriaGenerator(false);
    private final CriteriaGenerator aggregateCriteria = new CriteriaGenerator(true);
    // The aggregates of the select list written so far.
    private final List<String> items = new ArrayList<String>();
    /**
     * Set by aggregateSelect and reset at the start of each generateQuery, so it always belongs to
     * the last query written.
     */
    private String[] resultColumns;

    QueryBuilder(ServiceContext connection, ObjectDescription query, OptimizerHook hook) {
        this.connection = connection;
        this.query = query;
        this.hook = hook;
        this.bridge = new QueryBridge(connection, query, hook);
    }

    QueryBridge getQueryBridge() {
        return bridge;
    }

    CriteriaGenerator getCriteriaGenerator() {
        return criteria;
    }

    // The writer needs the object's fields; fails when they have not been listed.
    void prepare() throws SfException {
        bridge.getColumns();
    }

    Select selectBuilder() {
        return new Select();
    }

    Relations tooling() {
        return new Relations();
    }

    Sorter sorter() {
        return new Sorter();
    }

    String selectText() {
        return String.join(", ", items);
    }

    String havingText() throws SfException {
        Condition having = query instanceof QueryBlock ? ((QueryBlock) query).getHaving() : null;
        // Only a QueryBlock has a HAVING; any other query, or one without HAVING, gives the empty
        // string.
        return having == null ? "" : aggregateCriteria.generate(new CriteriaNodeContext(new ExpressionContext(bridge, having), having, false));
    }

    // The object's fields that the query reads, all of them for *, or else the key.
    String selectList() throws SfException {
        ColumnInfo info = QueryUtil.describeColumns(query);
        ColumnSet columns = bridge.getColumns();
        List<String> names = new ArrayList<String>();
        // With * every field of the object comes first, so a field also named in the query is not
        // listed twice: SELECT *, Name writes Name once.
        for (Column c : info.isAllColumns() ? columns.getColumns() : Collections.<Column>emptyList()) {
            names.add(c.getName());
        }
        // A field that the object does not have is left out; the driver then reports it.
        for (String name : info.getColumnNames()) {
            Column c = columns.getColumn(name);
            if (c != null && !SettingsUtil.containsName(names, c.getName(), true)) {
                names.add(c.getName());
            }
        }
        // SELECT COUNT(*) names no field of the object; the key keeps the SOQL select list from
        // being empty.
        if (names.isEmpty()) {
            names.add(bridge.getKeyName());
        }
        return String.join(", ", names);
    }

    String fromClause(String objectName) throws SfException {
        return "SELECT " + selectList() + " FROM " + objectName;
    }

    // One page of the object in key order: the rows after the key afterId, at most size of them.
    String pagedClause(String objectName, String afterId, String size) throws SfException {
        String key = bridge.getKeyName();
        // Ordering by the key lets the next page start after the last key seen with no row
        // repeated: afterId 'x' and size "200" give WHERE key > 'x' ORDER BY key LIMIT 200. A size
        // that is not a whole number throws NumberFormatException.
        return fromClause(objectName) + (SettingsUtil.isEmpty(afterId) ? "" : " WHERE " + key + " > " + CriteriaGenerator.literal(afterId, DataCategory.TEXT))
                + " ORDER BY " + key + (SettingsUtil.isEmpty(size) ? "" : " LIMIT " + Integer.parseInt(size.trim()));
    }

    // USING SCOPE limits the rows to a scope such as mine or team (FilterScope).
    // FilterScope None, its default, sends no scope.
    static String withScope(String select, String alias, String scope) {
        // "None" matches in any case; an empty scope also sends no USING SCOPE.
        boolean none = SettingsUtil.isEmpty(scope) || scope.equalsIgnoreCase("None");
        return select + (SettingsUtil.isEmpty(alias) ? "" : " " + alias) + (none ? "" : " USING SCOPE " + scope);
    }

    /**
     * The SOQL query for what the optimizer decided. Without a result it is the query with every
     * WHERE part that SOQL can take, which is as long as the query gets (the IN limiter measures it).
     */
    String generateQuery(ExecutionResult result) throws SfException {
        resultColumns = null;
        // The WHERE is written first, so the hook hears about parts SOQL cannot write before the
        // select is built.
        String where = whereText(result);
        // Aggregation, ORDER BY and LIMIT go to the server only when its rows are the whole
        // answer. Otherwise the driver still filters, and a server LIMIT would cut rows before
        // that.
        boolean complete = result != null && result.getState() == CompletionState.Complete;
        String select = null;
        String group = "";
        if (complete && result.isAggregated()) {
            select = aggregateSelect();
            for (SqlExpression e : query.getGroupBy()) {
                // Each GROUP BY item is taken to be a field of the object.
                group += (group.isEmpty() ? "" : ", ") + criteria.field(bridge, (ColumnField) e);
            }
        }
        StringBuilder soql = new StringBuilder(withScope("SELECT " + (select == null ? selectList() : select) + " FROM "
                + query.getObjectName(), null, connection.get("FilterScope")));
        soql.append(where.isEmpty() ? "" : " WHERE " + where);
        // GROUP BY and HAVING are written only together with the aggregate select list.
        if (select != null) {
            String having = havingText();
            soql.append(group.isEmpty() ? "" : " GROUP BY " + group).append(having.isEmpty() ? "" : " HAVING " + having);
        }
        if (complete && result.isSorted()) {
            StringBuilder order = new StringBuilder();
            for (OrderItem item : query.getOrderBy()) {
                order.append(order.length() == 0 ? " ORDER BY " : ", ");
                sorter().appendSort(item, order);
            }
            soql.append(order);
        }
        if (complete && result.isLimited()) {
            // LIMIT and OFFSET must be constants or bound parameters, truncated to int by count.
            soql.append(query.getLimit() == null ? "" : " LIMIT " + count(query.getLimit()));
            soql.append(query.getOffset() == null ? "" : " OFFSET " + count(query.getOffset()));
        }
        return soql.toString();
    }

    // The SOQL columns that the select items of an aggregate query come back as, or null when the
    // last query written does not aggregate.
    String[] getResultColumns() {
        return resultColumns;
    }

    // The WHERE parts that stay with the server, joined by AND. A part that SOQL cannot write is
    // told to the optimizer, which then leaves the whole query to the driver again.
    private String whereText(ExecutionResult result) throws SfException {
        List<String> parts = new ArrayList<String>();
        for (Condition c : QueryUtil.conjuncts(query.getWhere())) {
            // With a result, a part that holds a predicate left to the driver is not sent; the
            // driver applies it to the rows. Without a result every part is tried.
            if (result != null && holdsLocal(result, c)) {
                continue;
            }
            try {
                parts.add(criteria.generate(new CriteriaNodeContext(new ExpressionContext(bridge, c), c, false)));
            } catch (SfException e) {
                // Without a result a part that cannot be written is dropped silently. That gives
                // the longest query, as generateQuery describes.
                if (result != null) {
                    hook.recordWith(c, ClausePart.Where, e.getMessage());
                }
            }
        }
        return String.join(" AND ", parts);
    }

    // Whether a part holds a predicate, or an IN list, that the optimizer left to the driver.
    private static boolean holdsLocal(ExecutionResult result, Condition c) throws SfException {
        final boolean[] found = new boolean[1];
        QueryUtil.visit(Collections.singletonList(c), e -> {
            // An IN list left to the driver keeps its whole part local, even when the predicate
            // itself is not.
            found[0] |= result.isLocal(e) || (e instanceof InPredicate && result.isLocal(((InPredicate) e).getValueList()));
            return e;
        });
        return found[0];
    }

    // The select items of an aggregate query: the grouped fields, and the aggregates named expr0,
    // expr1... as SOQL names them.
    private String aggregateSelect() throws SfException {
        List<String> select = new ArrayList<String>();
        List<String> names = new ArrayList<String>();
        int aggregates = 0;
        for (SelectItem item : query.getSelectList()) {
            if (item instanceof ColumnField) {
                names.add(criteria.field(bridge, (ColumnField) item));
                select.add(names.get(names.size() - 1));
            } else {
                // Only aggregates are numbered. SELECT Name, COUNT(Id), SUM(Amount) gives the
                // columns Name, expr0 and expr1.
                names.add("expr" + aggregates++);
                select.add(criteria.aggregate(bridge, (FunctionCall) item) + " " + names.get(names.size() - 1));
            }
        }
        // Names are in select-list order, one for each item, matching the SOQL columns the rows
        // come back with.
        resultColumns = names.toArray(new String[0]);
        return String.join(", ", select);
    }

    private static int count(SqlExpression e) throws SfException {
        // Truncates: a value of 10.7 gives 10.
        return (int) NumericConverter.toDouble(QueryUtil.valueOf(e), 0);
    }

    /**
     * Writes the aggregates of the select list.
     */
    final class Select {
        // query is the query that the item belongs to; part is where it stands: only select-list
        // items are kept for selectText.
        void appendItem(ObjectDescription query, FunctionCall item, StringBuffer out, ClausePart part) throws SfException {
            String text = criteria.aggregate(bridge, item);
            out.append(text);
            // Aggregates written for HAVING or ORDER BY are not select items and stay out of
            // selectText.
            if (part == ClausePart.SelectListItem) {
                items.add(text);
            }
        }
    }

    /**
     * Tells whether the query reads the fields of related objects (Owner.Name): fields qualified by
     * another name than the table's.
     */
    final class Relations {
        boolean isRelated() throws SfException {
            final boolean[] related = new boolean[1];
            QueryUtil.visit(QueryUtil.expressions(query), e -> {
                // A field qualified by any name other than the object's reference, such as
                // Owner.Name, counts as related.
                related[0] |= e instanceof ColumnField && !QueryUtil.ownField((ColumnField) e, bridge.getReference());
                return e;
            });
            return related[0];
        }
    }

    /**
     * Writes an ORDER BY item: a field of the object, an aggregate of an aggregate query, or the
     * position of such a select item. It writes nothing for an item that SOQL cannot sort by.
     */
    final class Sorter {
        void appendSort(OrderItem item, StringBuilder out) throws SfException {
            SqlExpression e = item.getExpression();
            if (e instanceof Literal && ((Literal) e).getType() == LiteralType.NUMBER) {
                int position = (int) NumericConverter.toDouble(QueryUtil.valueOf(e), 0);
                // A position outside the select list writes nothing. ORDER BY 2 sorts by the
                // second select item.
                if (position < 1 || position > query.getSelectList().size()) {
                    return;
                }
                e = (SqlExpression) query.getSelectList().get(position - 1);
            }
            String text = null;
            try {
                text = e instanceof ColumnField ? criteria.field(bridge, (ColumnField) e)
                        : e instanceof FunctionCall ? criteria.aggregate(bridge, (FunctionCall) e) : null;
            } catch (SfException notWritten) {
                // Nothing is written: the driver sorts.
            }
            // An item that cannot be written, or a select item that is neither a field nor an
            // aggregate, appends nothing.
            out.append(text == null ? "" : text + (item.isDescending() ? " DESC" : ""));
        }
    }
}
