/*
 * Finds a byte pattern in an array by comparing it at each start position in turn.
 */
package CyroLor;

import java.util.Arrays;

class ByteSearch {
    /** Where needle first occurs in bytes, or -1. */
    static int indexOf(byte[] bytes, byte[] needle) {
        for (int at = 0; at + needle.length <= bytes.length; at++) {
            if (Arrays.equals(bytes, at, at + needle.length, needle, 0, needle.length)) {
                return at;
            }
        }
        return -1;
    }
}
