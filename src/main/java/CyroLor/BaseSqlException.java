package CyroLor;

import java.sql.SQLException;

/**
 * An SQLException built from the driver's error, which stays reachable as its cause.
 */
public class BaseSqlException extends SQLException {
    protected BaseSqlException(ExceptionCause cause) {
        // The message, SQL state and error code all come from the cause.
        super(cause.getMessage(), cause.getSQLState(), cause.getErrorCode(), cause);
    }
}
