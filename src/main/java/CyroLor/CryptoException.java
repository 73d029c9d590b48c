/*
 * Crypto failures raised as component errors, each with code 0.
 */
package CyroLor;

class CryptoException extends ComponentException {
    CryptoException(Throwable cause) {
        // Takes the cause's own message.
        super(0, cause.getMessage(), cause);
    }

    CryptoException(String message) {
        super(0, message);
    }
}
