package CyroLor;

/**
 * Turns the description of a query error into the driver's exception.
 */
class QueryErrors {
    static SfException create(ErrorInfo info) {
        // SQLSTATE HY000 with the error's own code; the message goes through Messages.get.
        return new SfException(Messages.get(info.getMessage()), "HY000", info.getCode());
    }

    // A failure of the remoting server's packet code: an SfException as it is, anything else
    // with its own message.
    static SfException create(Throwable cause) {
        if (cause instanceof SfException) {
            return (SfException) cause;
        }
        // A cause without a message falls back to toString, so ErrorInfo never gets a null
        // message.
        return wrap(cause, new ErrorInfo(cause.getMessage() == null ? cause.toString() : cause.getMessage()));
    }

    static SfException wrap(Throwable cause, ErrorInfo info) {
        SfException error = create(info);
        // The original failure stays reachable through getCause.
        error.initCause(cause);
        return error;
    }
}
