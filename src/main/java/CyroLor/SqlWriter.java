package CyroLor;

/**
 * Writes a query of the engine in the SQL of a dialect: its select list and its table, which is
 * what the cache database is asked. The dialect writes each select item and quotes each name in
 * the writer's quote style.
 */
final class SqlWriter {
    private final SqlDialect dialect;
    /**
     * Names are quoted in STANDARD style until setQuoteStyle is called.
     */
    private QuoteStyle style = QuoteStyle.STANDARD;
    private final StringBuilder sql = new StringBuilder();

    private SqlWriter(SqlDialect dialect) {
        this.dialect = dialect;
    }

    static SqlWriter create(SqlDialect dialect) {
        return new SqlWriter(dialect);
    }

    void setQuoteStyle(QuoteStyle style) {
        this.style = style;
    }

    // SELECT items FROM table. A query with more than that has no SQL here: the engine runs the
    // rest over the rows.
    void visit(SqlCommand command) throws Exception {
        QueryBlock query = command instanceof QueryBlock ? (QueryBlock) command : null;
        // Any filter, grouping, ordering, limit, HAVING or DISTINCT, or a command that is not a
        // flat QueryBlock, is refused rather than written without it.
        if (query == null || !query.isFlat() || query.getWhere() != null || !query.getGroupBy().isEmpty()
                || !query.getOrderBy().isEmpty() || query.getLimit() != null || query.getHaving() != null || query.isDistinct()) {
            throw new SfException("SqlWriter", Messages.get("Only the select list and the table of a query are written for the cache database."));
        }
        // Each call appends to the same buffer, so a second visit puts a second SELECT after the
        // first.
        sql.append("SELECT ");
        for (int i = 0; i < query.getSelectList().size(); i++) {
            SqlExpression item = (SqlExpression) query.getSelectList().get(i);
            // Only items after the first are preceded by a comma.
            sql.append(i == 0 ? "" : ", ").append(dialect.toExpressionSql(item));
            if (item.hasAlias()) {
                sql.append(" AS ").append(quote(item.getAlias()));
            }
        }
        // Only the table's bare name is quoted, with no qualifier before it.
        sql.append(" FROM ").append(quote(query.getTable().getName()));
    }

    String getSql() {
        return sql.toString();
    }

    String quote(String name) {
        return dialect.quoteIdentifier(name, style.open, style.close);
    }

    // A column, all the columns (*) or a function call over them.
    String expression(SqlExpression expr) throws Exception {
        if (expr instanceof ColumnField) {
            ColumnField field = (ColumnField) expr;
            // The * of all columns is never quoted.
            String name = field.isAllColumns() ? "*" : quote(field.getName());
            // A column qualified by table t and named c comes out as the quoted t, a dot, then the
            // quoted c.
            return field.getTableName() == null ? name : quote(field.getTableName()) + "." + name;
        }
        if (expr instanceof FunctionCall) {
            return SqlFormatter.formatFunction((FunctionCall) expr, this);
        }
        throw new SfException("SqlWriter", Messages.format("The expression {0} is not written for the cache database.", expr));
    }
}
