/*
 * A TLS failure whose code TlsEngine sets to the alert level, 2.
 */
package CyroLor;

class TlsException extends ComponentException {
    TlsException(int code, String message) {
        super(code, message);
    }
}
