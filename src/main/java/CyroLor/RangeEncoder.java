package CyroLor;

import java.io.ByteArrayOutputStream;

/**
 * The output end of a PPMd coder. encode puts bits out as they are, most significant first, as
 * the stream header wants; the model would put its range-coded symbols through here too, but
 * PpmdModel is a stand-in that codes none.
 */
class RangeEncoder {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private byte[] ready = new byte[0];
    private int readyPos;
    private int bits;
    private int bitCount;

    /**
     * Writes the low count bits of value, highest first. A partial byte waits in bits until eight
     * have gathered, so drain never hands it out.
     */
    void encode(int value, int count) {
        for (int i = count - 1; i >= 0; i--) {
            bits = (bits << 1) | ((value >>> i) & 1);
            if (++bitCount == 8) {
                out.write(bits);
                bits = 0;
                bitCount = 0;
            }
        }
    }

    /** Moves up to count whole bytes of output to dst; returns how many. */
    int drain(byte[] dst, int offset, int count) {
        // A new snapshot is taken only once the last one is used up, so bytes come out in the
        // order they were written.
        if (readyPos == ready.length) {
            ready = out.toByteArray();
            readyPos = 0;
            out.reset();
        }
        int n = Math.min(count, ready.length - readyPos);
        System.arraycopy(ready, readyPos, dst, offset, n);
        readyPos += n;
        return n;
    }
}
