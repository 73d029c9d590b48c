package CyroLor;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The handler of every value that is not binary data sent as text: bytes stay bytes, and text
 * gives its UTF-8 bytes.
 */
final class DefaultValueHandler implements ValueHandler {
    @Override
    public InputStream toStream(Object value) {
        // A byte array is streamed as is. Anything else goes as the UTF-8 bytes of its text, so
        // "é" becomes two bytes.
        byte[] bytes = value instanceof byte[] ? (byte[]) value : ValueConverter.toText(value, "").getBytes(StandardCharsets.UTF_8);
        return new ByteArrayInputStream(bytes);
    }

    @Override
    public Object fromStream(InputStream in) throws Exception {
        // The whole stream is read into memory, and the result is always bytes, even for a value
        // that went in as text.
        return in.readAllBytes();
    }
}
