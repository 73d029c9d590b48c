/*
 * Holds one join of a table to the tables before it: the join type, the table, the ON condition or
 * the USING columns, and options. The joined table can carry its own next Join, so the joins form
 * a chain that toString writes out in order.
 */
package CyroLor;

/**
 * The join of a table to the tables before it: its type, the table and the ON condition, or the
 * USING columns.
 */
final class Join {
    private final JoinType joinType;
    private final TableReference table;
    /**
     * Not final because visit replaces it with whatever the visitor returns.
     */
    private Condition condition;
    private final ItemList<String> columns;
    private final int options;

    Join(JoinType joinType, TableReference table, Condition condition, ItemList<String> columns, int options) {
        this.joinType = joinType;
        this.table = table;
        this.condition = condition;
        this.columns = columns;
        this.options = options;
    }

    JoinType getJoinType() {
        return joinType;
    }

    TableReference getTable() {
        return table;
    }

    Condition getCondition() {
        return condition;
    }

    ItemList<String> getColumns() {
        return columns;
    }

    int getOptions() {
        return options;
    }

    void visit(Visitor visitor) throws Exception {
        if (condition != null) {
            condition = (Condition) condition.visit(visitor);
        }
        table.accept(visitor);
    }

    @Override
    public String toString() {
        // The joined table's own join is written after this ON, so a chain prints as consecutive
        // JOIN clauses.
        String next = table.getJoin() == null ? "" : table.getJoin().toString();
        return " " + joinType + " JOIN " + table.withoutJoin() + (condition == null ? "" : " ON " + condition) + next;
    }
}
