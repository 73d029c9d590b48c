package CyroLor;

/**
 * A statement over the rows of a table: a query, or a statement that changes rows. It holds the
 * parameter markers of the whole statement text.
 */
public abstract class RowSource extends SqlCommand {
    protected TableReference tableRef;
    protected String tableAlias;
    private Condition where;
    private ItemList<Binding> bindings = new ItemList<Binding>();

    protected RowSource(ParentStatement parent) {
        super(parent);
    }

    public ItemList<Binding> getBindings() {
        return bindings;
    }

    void setBindings(ItemList<Binding> bindings) {
        this.bindings = bindings;
    }

    public String getSchema() {
        return tableRef == null ? null : tableRef.getSchema();
    }

    public TableReference getTable() {
        return tableRef;
    }

    public void setTable(TableReference table) {
        this.tableRef = table;
    }

    // The name of the table that the statement reads or changes.
    String getObjectName() {
        return tableRef == null ? null : tableRef.getName();
    }

    // The fields that the statement gives values (FieldAssignment entries); a query gives none.
    public ItemGroup getFields() {
        // A new empty group on each call; adding to it changes nothing here.
        return new ItemGroup();
    }

    @Override
    boolean isFlat() {
        // Flat means a single table with no join, nested table or subquery.
        return tableRef != null && tableRef.getJoin() == null && !tableRef.hasNestedTable() && tableRef.getQuery() == null;
    }

    public Condition getWhere() {
        return where;
    }

    public void setWhere(Condition condition) {
        this.where = condition;
    }

    public void addWhere(Condition condition) {
        // The new condition is ANDed to the right of the existing one.
        setWhere(getWhere() == null ? condition : new BinaryCondition(getWhere(), LogicalOperator.And, condition));
    }

    public void visit(Visitor visitor) throws Exception {
        if (tableRef != null) {
            tableRef.accept(visitor);
        }
        if (getWhere() != null) {
            // The visitor's result replaces the condition, so a visitor can rewrite it.
            setWhere((Condition) getWhere().visit(visitor));
        }
    }

    @Override
    public void accept(StatementVisitor visitor) throws Exception {
        visitor.visit(this);
    }

    protected void copyFrom(RowSource other) {
        super.copyFrom(other);
        tableRef = other.tableRef;
        tableAlias = other.tableAlias;
        where = other.where == null ? null : (Condition) other.where.clone();
        bindings = other.bindings;
    }
}
