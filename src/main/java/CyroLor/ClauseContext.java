/*
 * Holds the GROUP BY, HAVING, ORDER BY and LIMIT parts that a parser hands over through
 * ParseListener callbacks, for the getters to return later. A later call of the same callback
 * replaces what the earlier one stored. GROUP BY and ORDER BY expressions also feed the table
 * list, one entry per table, compared ignoring case.
 */
package CyroLor;

/**
 * Collects the clauses after WHERE: GROUP BY, HAVING, ORDER BY and LIMIT. Its tables are those
 * that the clauses' column references name, each as table.* in the statement's schema.
 */
final class ClauseContext implements ParseListener {
    private final String schema;
    private ExpressionList groupBy = new ExpressionList();
    private Condition having;
    private ItemList<OrderItem> orderBy = new ItemList<OrderItem>();
    private SqlExpression limit;
    private SqlExpression offset;
    private final ItemGroup tables = new ItemGroup();

    ClauseContext(String schema) {
        this.schema = schema;
    }

    @Override
    public void onGroupBy(ExpressionList items) {
        groupBy = items;
        for (SqlExpression e : items) {
            addTable(e);
        }
    }

    @Override
    public void onHaving(Condition condition) {
        having = condition;
    }

    @Override
    public void onOrderBy(ItemList<OrderItem> items) {
        orderBy = items;
        for (OrderItem item : items) {
            addTable(item.getExpression());
        }
    }

    @Override
    public void onLimit(SqlExpression limit, SqlExpression offset) {
        this.limit = limit;
        this.offset = offset;
    }

    /**
     * A name without a dot gets the schema in front: with schema "s", a column "t.x" adds
     * ColumnField "s.t" with "*", while "db.t" stays as it is. A later "S.T" adds nothing, and an
     * expression that is not a ColumnField is skipped.
     */
    private void addTable(SqlExpression e) {
        String table = e.getTableName();
        if (e instanceof ColumnField && table != null) {
            String name = schema == null || table.indexOf('.') >= 0 ? table : schema + "." + table;
            for (FieldEntry known : tables) {
                if (known.getTableName().equalsIgnoreCase(name)) {
                    return;
                }
            }
            tables.add(new ColumnField(name, "*"));
        }
    }

    ItemList<OrderItem> getOrderBy() {
        return orderBy;
    }

    ExpressionList getGroupBy() {
        return groupBy;
    }

    Condition getHaving() {
        return having;
    }

    SqlExpression getLimit() {
        return limit;
    }

    SqlExpression getOffset() {
        return offset;
    }

    /**
     * Only the GROUP BY expressions are fields here; ORDER BY ones are not.
     */
    ItemGroup getFields() {
        ItemGroup fields = new ItemGroup();
        fields.addAll(groupBy);
        return fields;
    }

    ItemGroup getTables() {
        return tables;
    }
}
