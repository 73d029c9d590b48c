package CyroLor;

import java.util.Map;

class DigestOids {
    /**
     * Keys are lower case because toOid lowers the name first, so "SHA256" matches as well.
     */
    private static final Map<String, String> OIDS = Map.of(
            "sha1", "1.3.14.3.2.26",
            "sha224", "2.16.840.1.101.3.4.2.4",
            "sha256", "2.16.840.1.101.3.4.2.1",
            "sha384", "2.16.840.1.101.3.4.2.2",
            "sha512", "2.16.840.1.101.3.4.2.3");

    /** The digest's object identifier, or the name itself when it is not known. */
    static String toOid(String digest) {
        // A null digest throws NullPointerException. An unknown name, or a dotted OID given in
        // place of a name, comes back unchanged.
        return OIDS.getOrDefault(digest.toLowerCase(), digest);
    }
}
