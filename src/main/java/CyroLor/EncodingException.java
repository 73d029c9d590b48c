package CyroLor;

/**
 * A node that cannot be written as BER. It is a CryptoException because the CMS code that writes
 * nodes reports every failure of its crypto step as one.
 */
class EncodingException extends CryptoException {
    /**
     * A catch of CryptoException also catches this.
     */
    EncodingException(String message) {
        super(message);
    }
}
