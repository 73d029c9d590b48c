package CyroLor;

import javax.security.auth.x500.X500Principal;

/**
 * Helpers that turn certificate parts into the names shown to people.
 */
class CertUtil {
    /** "RSA", "ECC", "DSA", or the key algorithm's object identifier. */
    static String getKeyAlgorithm(CertificateInfo.KeyInfo key) {
        switch (key.algorithm.oid.value) {
            case "1.2.840.113549.1.1.1":
                return "RSA";
            case "1.2.840.10045.2.1":
                return "ECC";
            case "1.2.840.10040.4.1":
                return "DSA";
            default:
                return key.algorithm.oid.value;
        }
    }

    /** A distinguished name as people read it: "CN=Name, O=Org". */
    static String formatName(String name) {
        // Throws IllegalArgumentException when the name does not parse as a distinguished name.
        return new X500Principal(name).getName(X500Principal.RFC1779);
    }
}
