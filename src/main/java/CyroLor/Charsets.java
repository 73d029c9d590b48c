package CyroLor;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The character sets of the remoting server. A client names its collation in the handshake by
 * MySQL's number; the latin1 ones are windows-1252 in Java, every other is answered in UTF-8.
 */
final class Charsets {
    static final Charset DEFAULT = StandardCharsets.UTF_8;

    // utf8mb4_general_ci, which the handshake offers.
    static final int DEFAULT_COLLATION = 45;

    // MySQL's binary collation, for numbers, dates and BLOB columns.
    static final int BINARY_COLLATION = 63;

    /**
     * Collations answered as windows-1252.
     */
    private static final int[] LATIN1_COLLATIONS = {5, 8, 15, 31, 47, 48, 49, 94};

    private Charsets() {
    }

    static Charset forCollation(int collation) {
        for (int latin1 : LATIN1_COLLATIONS) {
            if (latin1 == collation) {
                return Charset.forName("windows-1252");
            }
        }
        // Every collation not listed, binary included, is answered in UTF-8.
        return DEFAULT;
    }
}
