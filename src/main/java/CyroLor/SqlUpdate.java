/*
 * Keeps the assigned columns and their values as two parallel lists, along with the query block
 * that setQuery supplies, and exposes each pair as one assignment.
 */
package CyroLor;

/**
 * UPDATE table SET column = value, ... [WHERE condition]. Its query selects the rows it changes.
 */
final class SqlUpdate extends RowSource {
    private ItemList<ColumnField> columns = new ItemList<ColumnField>();
    private ExpressionList values = new ExpressionList();
    private QueryBlock query;

    SqlUpdate(ParentStatement parent) {
        super(parent);
    }

    ItemList<ColumnField> getColumns() {
        return columns;
    }

    ExpressionList getValues() {
        return values;
    }

    ObjectDescription getQuery() {
        return query;
    }

    void setQuery(QueryBlock query) {
        this.query = query;
    }

    @Override
    public ItemGroup getFields() {
        ItemGroup fields = new ItemGroup();
        // Pairs the lists by index, so values needs an entry for each column; SET a = 1, b = 2
        // yields the assignments a=1 and b=2.
        for (int i = 0; i < columns.size(); i++) {
            fields.add(new FieldAssignment(columns.get(i), values.get(i)));
        }
        return fields;
    }

    @Override
    public void visit(Visitor visitor) throws Exception {
        // setQuery must have been called before this.
        values.visit(visitor);
        query.visit(visitor);
    }

    @Override
    public Object clone() {
        SqlUpdate update = new SqlUpdate(null);
        update.copyFrom(this);
        // The clone shares the columns list with this statement but gets its own copies of the
        // values and the query.
        update.columns = columns;
        update.values = (ExpressionList) values.clone();
        update.query = (QueryBlock) query.clone();
        return update;
    }
}
