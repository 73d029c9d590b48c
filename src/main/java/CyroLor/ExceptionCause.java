package CyroLor;

/**
 * An error as the driver reports it: message, SQL state, vendor code and the failure beneath.
 */
public class ExceptionCause extends Exception {
    private final String sqlState;
    private final int vendorCode;

    public ExceptionCause(String message, String sqlState, int vendorCode, Throwable cause) {
        super(message);
        // Left unset, the cause can still be given later through initCause.
        if (cause != null) {
            initCause(cause);
        }
        this.sqlState = sqlState;
        this.vendorCode = vendorCode;
    }

    public String getSQLState() {
        return sqlState;
    }

    public int getErrorCode() {
        return vendorCode;
    }
}
