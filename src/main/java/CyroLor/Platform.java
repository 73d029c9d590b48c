/*
 * Probes for 3DES support by asking the JDK for such a cipher.
 */
package CyroLor;

import javax.crypto.Cipher;
import java.security.GeneralSecurityException;

class Platform {
    /** Whether the JDK's providers offer 3DES. */
    static boolean allowsTripleDes() {
        try {
            Cipher.getInstance("DESede/CBC/PKCS5Padding");
            return true;
        } catch (GeneralSecurityException e) {
            // A missing algorithm or padding means no 3DES, not an error.
            return false;
        }
    }
}
