/*
 * Runs a SQL string by storing it as the query and executing it; the no-argument constructor
 * passes a null pool.
 */
package CyroLor;

public class QueryRunner extends QueryExecutor {

    public QueryRunner() {
        this(null);
    }

    public QueryRunner(ConnectionPool pool) {
        super(pool);
    }

    public void runQuery(String sql) {
        setQuery(sql);
        execute();
    }

}
