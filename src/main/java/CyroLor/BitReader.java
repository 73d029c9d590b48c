package CyroLor;

import java.io.IOException;

/**
 * A source of bits, read in groups of up to 32.
 */
interface BitReader {
    /** Whether the bits on hand are used up. */
    boolean isExhausted() throws IOException;

    /**
     * Reads count bits, at most 32, so they fit in an int.
     */
    int readBits(int count) throws IOException;
}
