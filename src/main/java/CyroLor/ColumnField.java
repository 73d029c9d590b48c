package CyroLor;

/**
 * A reference to a column, qualified by a table name or alias or not. The name "*" stands for
 * all the columns.
 */
final class ColumnField extends SqlExpression {
    private String table;
    private final String name;

    ColumnField(String table, String name) {
        this.table = table;
        this.name = name;
    }

    @Override
    public Object evaluate(EvaluationContext context) throws Exception {
        return context.get(table, name);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getTableName() {
        return table;
    }

    /**
     * Changes the qualifier that evaluate and toString use.
     */
    void setTableName(String table) {
        this.table = table;
    }

    boolean isAllColumns() {
        // True for t.* as well as *; the table is not looked at.
        return "*".equals(name);
    }

    @Override
    public String toString() {
        return table == null ? name : table + "." + name;
    }
}
