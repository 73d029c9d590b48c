package CyroLor;

import java.sql.SQLException;

/**
 * A MySQL error as the remoting server sends it: the MySQL error number, the SQL state and the
 * message. Handlers throw it or answer with it; the driver's own errors become one in from().
 */
final class ServerError extends Exception {
    private final int code;
    private final String sqlState;

    ServerError(int code, String sqlState, String message) {
        super(message);
        this.code = code;
        this.sqlState = sqlState;
    }

    int getCode() {
        return code;
    }

    String getSqlState() {
        return sqlState;
    }

    // A parse error (SQL state 42000) is MySQL's syntax error 1064; any other failure is 1105,
    // unknown error, with the driver's SQL state when it has one.
    static ServerError from(Exception e) {
        if (e instanceof ServerError) {
            return (ServerError) e;
        }
        // Some exceptions have no message, so toString keeps at least the exception's class.
        String message = e.getMessage() == null ? e.toString() : e.getMessage();
        String state = e instanceof SQLException ? ((SQLException) e).getSQLState() : null;
        // 42000 is the SQL state of a syntax error or access violation.
        if ("42000".equals(state)) {
            return new ServerError(1064, state, message);
        }
        // The driver's state is kept only when it has the five characters of an SQL state;
        // otherwise it becomes the general HY000.
        return new ServerError(1105, state != null && state.length() == 5 ? state : "HY000", message);
    }
}
