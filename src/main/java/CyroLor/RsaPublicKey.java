package CyroLor;

/**
 * An RSA public key as unsigned big-endian octets.
 */
class RsaPublicKey {
    /**
     * Both arrays stay null until something sets them, since this class fills in neither.
     */
    byte[] modulus;
    byte[] exponent;
}
