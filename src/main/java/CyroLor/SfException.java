package CyroLor;

/**
 * The checked error of the driver's own code. source names the part that failed; the message is
 * what the user reads, so it carries no prefix.
 */
public class SfException extends ExceptionCause {
    public SfException(String source, String message) {
        // A driver error carries no SQLSTATE, code 0 and no cause.
        super(message, null, 0, null);
    }

    public SfException(String message, String sqlState, int code) {
        super(message, sqlState, code, null);
    }
}
