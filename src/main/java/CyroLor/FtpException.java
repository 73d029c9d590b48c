package CyroLor;

/**
 * The text of the errors that file services give.
 */
final class FtpException {
    /**
     * No instances; only the static helper is used.
     */
    private FtpException() {
    }

    // An error without a message is named by its kind.
    static String getMessageOf(Exception error) {
        return error.getMessage() != null ? error.getMessage() : error.getClass().getSimpleName();
    }
}
