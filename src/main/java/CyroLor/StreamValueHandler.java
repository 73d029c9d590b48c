package CyroLor;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The handler of binary data that travels as text, as Salesforce's base64 fields (Attachment.Body)
 * do: the text of a result is decoded as the caller reads it, and the bytes of a stream that a
 * caller sets are sent as base64 text.
 */
final class StreamValueHandler implements ValueHandler {
    private final HandlerOptions options;

    StreamValueHandler(HandlerOptions options) {
        this.options = options;
    }

    @Override
    public InputStream toStream(Object value) {
        // A byte array is read as it is, without base64 decoding.
        if (value instanceof byte[]) {
            return new ByteArrayInputStream((byte[]) value);
        }
        // Non-ASCII characters become '?', which the MIME decoder skips like any other non-base64
        // character.
        byte[] text = ValueConverter.toText(value, "").getBytes(StandardCharsets.US_ASCII);
        // The MIME decoder takes the line breaks that long base64 text may hold.
        return Base64.getMimeDecoder().wrap(new ByteArrayInputStream(text));
    }

    @Override
    public Object fromStream(InputStream in) throws Exception {
        // A negative length reads to the end of the stream. Otherwise at most that many bytes are
        // read, capped at Integer.MAX_VALUE because readNBytes takes an int.
        byte[] bytes = options.length < 0 ? in.readAllBytes() : in.readNBytes((int) Math.min(options.length, Integer.MAX_VALUE));
        return Base64.getEncoder().encodeToString(bytes);
    }
}
