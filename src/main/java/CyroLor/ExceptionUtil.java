package CyroLor;

/**
 * Helpers for the errors that the driver's own code raises and passes on.
 */
final class ExceptionUtil {
    private ExceptionUtil() {
    }

    // The error beneath a wrapping one, or null when e wraps none.
    static Throwable unwrap(Exception e) {
        Throwable cause = e.getCause();
        while (cause != null && cause.getCause() != null && cause.getCause() != cause) {
            cause = cause.getCause();
        }
        return cause;
    }

    // Whether an error must reach the user. A part that SOQL cannot express (SQL state 0A000)
    // only stays with the driver, which evaluates it.
    static boolean isRecordable(Exception e) {
        return !(e instanceof SfException && "0A000".equals(((SfException) e).getSQLState()));
    }
}
