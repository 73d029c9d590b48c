/*
 * Wraps a SessionException, passing it to WrappedException as the cause.
 */
package CyroLor;

public class SessionRuntimeException extends WrappedException {
    SessionRuntimeException(SessionException cause) {
        super(cause);
    }
}
