package CyroLor;

import java.nio.charset.Charset;

/**
 * Encodes the text form of a value in a character set.
 */
final class TextEncoder {
    byte[] encode(Object value, Charset charset, byte[] defaultValue) {
        // A null value skips conversion and returns defaultValue itself, which may be null.
        return value == null ? defaultValue : ValueConverter.toText(value, "").getBytes(charset);
    }
}
