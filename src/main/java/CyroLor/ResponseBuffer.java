package CyroLor;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Keeps the bytes of a response so that it can be read whole once it has arrived.
 */
public class ResponseBuffer {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    public void write(byte[] data, int offset, int length) {
        // Bytes are kept raw and decoded only in toText, so a character split across writes still
        // decodes.
        bytes.write(data, offset, length);
    }

    // SOAP responses are UTF-8.
    public String toText() {
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
