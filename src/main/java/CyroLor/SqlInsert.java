package CyroLor;

import java.util.ArrayList;
import java.util.List;

/**
 * INSERT INTO table [(columns)] VALUES (values), ... or INSERT INTO table [(columns)] query.
 */
final class SqlInsert extends RowSource {
    private ItemList<String> columns = new ItemList<String>();
    private List<ExpressionList> rows = new ArrayList<ExpressionList>();
    private ObjectDescription query;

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
        insert.columns = columns;
        insert.rows = rows;
        insert.query = query == null ? null : (ObjectDescription) query.clone();
        return insert;
    }
}
