package CyroLor;

import java.util.ArrayList;
import java.util.List;

/**
 * INSERT INTO table [(columns)] VALUES (values), ... or INSERT INTO table [(columns)] query. UPSERT
 * INTO in place of INSERT INTO updates the rows whose key (Id, or the field that the
 * ExternalIdColumn column names) is there already.
 */
final class SqlInsert extends RowSource {
    private ItemList<String> columns = new ItemList<String>();
    private List<ExpressionList> rows = new ArrayList<ExpressionList>();
    private ObjectDescription query;
    private boolean upsert;

    SqlInsert(ParentStatement parent) {
        super(parent);
    }

    ItemList<String> getColumns() {
        return columns;
    }

    List<ExpressionList> getRows() {
        return rows;
    }

    // The query whose rows are inserted, or null for VALUES.
    ObjectDescription getQuery() {
        return query;
    }

    void setQuery(ObjectDescription query) {
        this.query = query;
    }

    boolean isUpsert() {
        return upsert;
    }

    void setUpsert(boolean upsert) {
        this.upsert = upsert;
    }

    // The columns with the values of the first row.
    @Override
    public ItemGroup getFields() {
        ItemGroup fields = new ItemGroup();
        for (int i = 0; !rows.isEmpty() && i < columns.size() && i < rows.get(0).size(); i++) {
            fields.add(new FieldAssignment(new ColumnField(null, columns.get(i)), rows.get(0).get(i)));
        }
        return fields;
    }

    @Override
    public void visit(Visitor visitor) throws Exception {
        super.visit(visitor);
        for (ExpressionList row : rows) {
            row.visit(visitor);
        }
        if (query != null) {
            query.visit(visitor);
        }
    }

    @Override
    public Object clone() {
        SqlInsert insert = new SqlInsert(null);
        insert.copyFrom(this);
        // The lists are the clone's own, as a visit replaces the values in them.
        insert.columns = (ItemList<String>) columns.clone();
        insert.rows = new ArrayList<ExpressionList>();
        for (ExpressionList row : rows) {
            insert.rows.add((ExpressionList) row.clone());
        }
        insert.query = query == null ? null : (ObjectDescription) query.clone();
        insert.upsert = upsert;
        return insert;
    }
}
