package CyroLor;

import java.io.ByteArrayOutputStream;

/**
 * Collects encoded elements and wraps them in a tag. It writes definite lengths (DER) unless it
 * holds an element of indefinite length: that one is still open for content streamed in later,
 * so whatever wraps it gets an indefinite length too.
 */
class EncodingBuffer {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private boolean open;

    /** Adds one or more whole elements. */
    void writeBytes(byte[] elements) {
        // A constructed tag (bit 0x20) followed by the length octet 0x80 is the indefinite form.
        // Only the first two octets of the array are looked at. Once set, open is never cleared,
        // not even by wrapWithTag.
        open |= elements.length > 1 && (elements[0] & 0x20) != 0 && (elements[1] & 0xFF) == 0x80;
        bytes.writeBytes(elements);
    }

    /** Makes what was written the content of one element with this tag. */
    void wrapWithTag(int tag) {
        byte[] content = bytes.toByteArray();
        bytes.reset();
        if (open) {
            bytes.write(tag);
            bytes.write(0x80);
            bytes.writeBytes(content);
            // Two zero octets are the end-of-contents marker that closes an indefinite length.
            bytes.writeBytes(new byte[2]);
        } else {
            bytes.writeBytes(ByteUtil.encodeTagged(tag, content));
        }
    }

    byte[] toByteArray() {
        return bytes.toByteArray();
    }
}
