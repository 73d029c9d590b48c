package CyroLor;

/**
 * Takes the clauses that follow the WHERE clause as they are parsed.
 */
interface ParseListener {
    void onGroupBy(ExpressionList items);

    void onHaving(Condition having);

    void onOrderBy(ItemList<OrderItem> items);

    /**
     * offset is null when the LIMIT has none.
     */
    void onLimit(SqlExpression limit, SqlExpression offset);
}
