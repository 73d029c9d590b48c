package CyroLor;

/**
 * A checked component error carried unchecked, for callers whose methods declare none.
 */
public class WrappedException extends RuntimeException {
    WrappedException(Throwable cause) {
        // The message is the cause's, so the wrapper reads like the error it carries.
        super(cause.getMessage(), cause);
    }
}
