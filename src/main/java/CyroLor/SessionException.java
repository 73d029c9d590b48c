/*
 * Session's error: a code and a message, as code 1 when quote gets null.
 */
package CyroLor;

class SessionException extends ComponentException {
    SessionException(int code, String message) {
        super(code, message);
    }
}
