package CyroLor;

import java.io.IOException;

/**
 * Takes the bytes that a writer encodes.
 */
public interface OutputSink {
    /**
     * Writes length bytes of data, starting at offset.
     */
    void write(byte[] data, int offset, int length) throws IOException;
}
