package CyroLor;

import java.io.ByteArrayOutputStream;
import java.util.Base64;

/**
 * Turns bytes fed in pieces into Base64 text (mode 1, as a file goes into a SOAP body) or back
 * (mode 2). finish converts what was fed; output gives the result.
 */
public class ByteDecoder {
    private final ByteArrayOutputStream input = new ByteArrayOutputStream();
    /**
     * Mode 1 encodes; any other mode decodes.
     */
    private int mode = 1;
    private byte[] output = new byte[0];

    public void reset() {
        input.reset();
        // The mode is kept across a reset.
        output = new byte[0];
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void feed(byte[] bytes) {
        input.write(bytes, 0, bytes.length);
    }

    public void finish() {
        // Input is not cleared, so a second finish converts everything fed since the last reset
        // again. The MIME decoder accepts line breaks in the text.
        output = mode == 1 ? Base64.getEncoder().encode(input.toByteArray()) : Base64.getMimeDecoder().decode(input.toByteArray());
    }

    public byte[] output() {
        return output;
    }
}
