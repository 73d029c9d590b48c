package CyroLor;

/**
 * Base of the compressors that are pulled from: write fills the caller's buffer with coded output.
 * The input waits in buffer[bufferPos..bufferEnd); the coded bytes wait in the range encoder.
 */
abstract class CompressionCoder {
    protected RangeEncoder rangeEncoder;
    protected int state;
    /** Input bytes coded so far. */
    protected long totalBytes;
    protected byte[] buffer;
    protected int bufferPos;
    /**
     * Input is waiting while bufferPos is below bufferEnd; equal positions mean none is waiting.
     */
    protected int bufferEnd;

    /** Starts a stream: no input waiting, none coded. */
    void init() {
        bufferPos = 0;
        bufferEnd = 0;
        // This leaves state and the range encoder as they are.
        totalBytes = 0;
    }

    /** Moves up to count coded bytes to out; returns how many. */
    int copyOutput(byte[] out, int offset, int count) {
        return rangeEncoder.drain(out, offset, count);
    }

    /**
     * Returns how many coded bytes went into buffer from offset, at most count.
     */
    public abstract int write(byte[] buffer, int offset, int count) throws CodecException;
}
