/*
 * Static helpers: copying a range or a whole array, UTF-8 encoding, trimmed OID comparison, and
 * one DER element with its definite-length header.
 */
package CyroLor;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Byte array helpers, and the text and DER helpers of the CMS code.
 */
final class ByteUtil {
    private ByteUtil() {
    }

    static byte[] slice(byte[] data, int offset, int length) {
        // A range running past the array's end is padded with zero bytes, as copyOfRange does.
        return Arrays.copyOfRange(data, offset, offset + length);
    }

    static boolean matchesOid(String value, String oid) {
        return oid.equals(value.trim());
    }

    static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /** One DER element: the tag, the definite length, the content. */
    static byte[] encodeTagged(int tag, byte[] content) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(content.length + 6);
        out.write(tag);
        if (content.length < 0x80) {
            out.write(content.length);
        } else {
            // The count of bytes the length needs: 300 has 9 significant bits, so (9 + 7) / 8 = 2,
            // and the header is 82 01 2C.
            int size = (32 - Integer.numberOfLeadingZeros(content.length) + 7) / 8;
            out.write(0x80 | size);
            for (int i = size - 1; i >= 0; i--) {
                out.write(content.length >>> (8 * i));
            }
        }
        out.writeBytes(content);
        return out.toByteArray();
    }

    static byte[] toBytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    static byte[] copy(byte[] bytes) {
        return bytes.clone();
    }
}
