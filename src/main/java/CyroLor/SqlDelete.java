/*
 * Models DELETE as the query that selects every column of the rows its table reference and WHERE
 * condition pick. The constructor builds that query once, and clone gives the copy its own cloned
 * query.
 */
package CyroLor;

/**
 * DELETE FROM table [WHERE condition]. Its query selects the rows it removes.
 */
final class SqlDelete extends SelectStatement {
    private QueryBlock query;

    SqlDelete(SqlParser parser, ParentStatement parent) throws Exception {
        super(parser, parent);
        query = SqlParser.selectAll(tableRef, getWhere());
    }

    private SqlDelete(ParentStatement parent) {
        super(parent);
    }

    ObjectDescription getQuery() {
        return query;
    }

    @Override
    public Object clone() {
        SqlDelete delete = new SqlDelete((ParentStatement) null);
        delete.copyFrom(this);
        delete.query = (QueryBlock) query.clone();
        return delete;
    }
}
