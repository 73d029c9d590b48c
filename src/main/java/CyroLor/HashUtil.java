package CyroLor;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

class HashUtil {
    /** The digest of the bytes, in lower-case hex, by the JDK's algorithm name. */
    static String digest(String algorithm, byte[] bytes) {
        try {
            // For "SHA-256" this gives 64 hex characters, two per digest byte.
            return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            // An unknown algorithm name becomes an unchecked exception, so callers need no catch.
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
