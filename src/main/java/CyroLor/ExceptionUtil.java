package CyroLor;

/**
 * Turns errors from the service and the transport into the errors that the driver reports. Each
 * keeps the error it came from as its cause.
 */
final class ExceptionUtil {
    // The state of an error after which SoapCall2 has logged in again, so the call may be repeated.
    static final String SESSION_RENEWED = "08006";

    private ExceptionUtil() {
    }

    // The driver's own errors pass through; what Salesforce reported is mapped first.
    static boolean isSfException(Exception e) {
        return e instanceof SfException && !(e instanceof ServiceError);
    }

    static SfException wrap(Exception e) {
        return isSfException(e) ? (SfException) e : derived(e, e.getMessage(), null, 0);
    }

    static SfException withMessage(SfException e, String message) {
        return derived(e, message, e.getSQLState(), e.getErrorCode());
    }

    static SfException withMessageAndCode(SfException e, String message, int code) {
        return derived(e, message, e.getSQLState(), code);
    }

    static SfException withSessionHint(SfException e, String message) {
        return derived(e, message, SESSION_RENEWED, e.getErrorCode());
    }

    static boolean isSessionRenewed(SfException e) {
        return SESSION_RENEWED.equals(e.getSQLState());
    }

    // The server's message stays; the state says the credentials were refused.
    static SfException invalidLogin(SfException e) {
        return derived(e, e.getMessage(), "28000", e.getErrorCode());
    }

    // The errors of several rows as one: each message on its own line.
    static ServiceError chain(ServiceError first, SfException next) {
        ServiceError error = new ServiceError(first == null ? next.getMessage() : first.getMessage() + "\n" + next.getMessage());
        error.initCause(first == null ? next : first);
        return error;
    }

    private static SfException derived(Exception cause, String message, String sqlState, int code) {
        SfException error = new SfException(message, sqlState, code);
        error.initCause(cause);
        return error;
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

    // Members for the Bulk API.

    // The error with a message that says what failed; e stays its cause.
    static SfException wrap(Exception e, String message) {
        return derived(e, message, e instanceof SfException ? ((SfException) e).getSQLState() : null, 0);
    }
}
