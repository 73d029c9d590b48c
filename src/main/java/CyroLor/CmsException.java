package CyroLor;

/**
 * An error of the CMS code, with its numeric code. Unchecked: CmsEncryptingStream's constructor
 * throws it.
 */
public class CmsException extends RuntimeException {
    final int code;

    CmsException(int code, String message) {
        this(null, code, message);
    }

    CmsException(Throwable cause, int code, String message) {
        super(message, cause);
        this.code = code;
    }

    /** What went wrong, for a message: the exception's own message or its type. */
    static String describe(Exception ex) {
        // A null message gives the class name instead, so the text is never null.
        return ex.getMessage() != null ? ex.getMessage() : ex.getClass().getName();
    }
}
