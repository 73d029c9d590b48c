package CyroLor;

import java.util.Arrays;

/**
 * Byte array helpers.
 */
final class ByteUtil {
    private ByteUtil() {
    }

    static byte[] slice(byte[] data, int offset, int length) {
        return Arrays.copyOfRange(data, offset, offset + length);
    }
}
