package CyroLor;

import java.sql.SQLException;

/**
 * Runs a query on a new connection of a pool, which the pool keeps when the query runs: this is
 * how the pool opens its connections. A connection whose query fails is closed, and the error
 * kept for the pool to report.
 */
class QueryExecutor {
    private final ConnectionPool pool;
    private String query;
    private SQLException error;

    QueryExecutor(ConnectionPool pool) {
        this.pool = pool;
    }

    void setQuery(String sql) {
        query = sql;
    }

    boolean execute() {
        ConnectionSettings connection = pool.open();
        try {
            StatementRunner runner = new StatementRunner(connection);
            // Only SQLException is caught here.
            runner.execute(runner.prepare(query));
        } catch (SQLException e) {
            // A connection whose query failed is closed, not given back to the pool.
            pool.close(connection);
            // A later success does not clear this, so getError keeps the last failure.
            error = e;
            return false;
        }
        pool.giveBack(connection);
        return true;
    }

    // The error of the last query that failed, or null.
    SQLException getError() {
        return error;
    }
}
