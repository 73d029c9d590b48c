package CyroLor;

import cdata.jdbc.financialforce.FinancialForceConnection;

import java.sql.SQLException;

/**
 * The driver's steps around a new connection: its config text, its initializer, and the error
 * type that JDBC callers receive.
 */
final class ConnectionUtil {
    private ConnectionUtil() {
    }

    // The part of the URL after the driver prefix is the connection string itself.
    static String loadConfig(String dataUrl) throws Exception {
        return dataUrl;
    }

    // The connection runs its own start.
    static Object createInitializer(FinancialForceConnection connection) {
        return connection;
    }

    /**
     * Every failure reaches the caller as a FinancialForceSqlException; the SQL state and code of
     * an SQLException are kept.
     */
    static SQLException toSQLException(Exception e) {
        if (e instanceof FinancialForceSqlException) {
            // Returned unchanged, so it is never wrapped twice.
            return (SQLException) e;
        }
        // An ExceptionCause already carries its own message, state and code.
        if (e instanceof ExceptionCause) {
            return new FinancialForceSqlException((ExceptionCause) e);
        }
        // toString stands in when there is no message, so the text is never null.
        String message = e.getMessage() == null ? e.toString() : e.getMessage();
        if (e instanceof SQLException) {
            SQLException sqlError = (SQLException) e;
            return new FinancialForceSqlException(new ExceptionCause(message, sqlError.getSQLState(), sqlError.getErrorCode(), e));
        }
        // Other exceptions get a null SQL state and code 0.
        return new FinancialForceSqlException(new ExceptionCause(message, null, 0, e));
    }
}
