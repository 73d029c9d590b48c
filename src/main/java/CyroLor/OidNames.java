/*
 * Maps dotted content-cipher identifiers to short cipher names for display.
 */
package CyroLor;

import java.util.Map;

class OidNames {
    private static final Map<String, String> NAMES = Map.of(
            "1.2.840.113549.3.7", "3DES",
            "1.3.14.3.2.7", "DES",
            "1.2.840.113549.3.2", "RC2",
            "1.2.840.113549.3.4", "RC4",
            "2.16.840.1.101.3.4.1.2", "AES-128-CBC",
            "2.16.840.1.101.3.4.1.22", "AES-192-CBC",
            "2.16.840.1.101.3.4.1.42", "AES-256-CBC",
            "2.16.840.1.101.3.4.1.6", "AES-128-GCM",
            "2.16.840.1.101.3.4.1.26", "AES-192-GCM",
            "2.16.840.1.101.3.4.1.46", "AES-256-GCM");

    /** The content cipher's name, or the identifier itself when it is not known. */
    static String getName(String oid) {
        // An unknown identifier comes back unchanged, so a non-null input never yields null.
        return NAMES.getOrDefault(oid, oid);
    }
}
