package CyroLor;

/**
 * Process-wide crypto settings of the CMS code.
 */
class CryptoConfig {
    /** The RSAES-OAEP label when none is given: empty. */
    static byte[] defaultOaepLabel = new byte[0];
    /** Limits content encryption to AES, and 3DES where the platform allows it. */
    static boolean fipsMode = false;
}
