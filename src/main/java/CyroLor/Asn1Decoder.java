/*
 * Reads DER tag-length-value elements in order, using a single cursor over the array. Reading the
 * length of a constructed element pushes that element's end offset. hasMore is bounded by the
 * innermost end, and endSequence jumps the cursor to it. Each begin, meaning readLength on a
 * constructed tag, must therefore be paired with one end call. The stack is shared by the
 * StructReader and ValueReader methods, so both views walk the same nesting.
 */
package CyroLor;

import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

/**
 * Pulls DER elements from a byte array. Reading the length of a constructed element enters it;
 * endSequence (or endExplicit) leaves it, past whatever was not read. Malformed input throws
 * IllegalArgumentException.
 */
class Asn1Decoder implements StructReader, ValueReader {
    private final byte[] bytes;
    private int pos;
    private int tag;
    /**
     * End offsets of the entered constructed elements, with the innermost on top.
     */
    private final Deque<Integer> ends = new ArrayDeque<>();

    Asn1Decoder(byte[] bytes) {
        this.bytes = bytes;
    }

    int readTag() {
        tag = peekTag();
        pos++;
        return tag;
    }

    /** The length of the element whose tag was just read; a constructed one is entered. */
    int readLength() {
        int length = contentLength();
        // Bit 0x20 of the tag marks the constructed form. Primitive elements push nothing, so
        // calling endSequence after one would pop the enclosing element instead.
        if ((tag & 0x20) != 0) {
            ends.push(pos + length);
        }
        return length;
    }

    int peekTag() {
        if (pos >= bytes.length) {
            throw new IllegalArgumentException("No element left at offset " + pos + ".");
        }
        return bytes[pos] & 0xFF;
    }

    /** Whether the element being read holds more. */
    boolean hasMore() {
        // With nothing entered, the bound is the end of the array.
        return pos < (ends.isEmpty() ? bytes.length : ends.peek());
    }

    void expectTag(int expected) {
        readTag(expected);
        readLength();
    }

    int readEnumerated() {
        // The content is a signed big-endian integer; for example, content 0xFF reads as -1.
        // intValue keeps only the low 32 bits.
        return new BigInteger(primitive(0x0A)).intValue();
    }

    void endExplicit() {
        endSequence();
    }

    void endSequence() {
        pos = ends.pop();
    }

    byte[] readRemainingBytes() {
        // Math.min keeps the copy range valid if the cursor is already at the end.
        byte[] rest = Arrays.copyOfRange(bytes, Math.min(pos, bytes.length), bytes.length);
        pos = bytes.length;
        return rest;
    }

    @Override
    public int getTag() {
        return peekTag();
    }

    /** The content of the next element, whole. */
    @Override
    public byte[] getBytes() {
        readTag();
        return content(contentLength());
    }

    @Override
    public void beginList() {
        readTag();
        readLength();
    }

    @Override
    public boolean hasNext() {
        return hasMore();
    }

    @Override
    public void endList() {
        endSequence();
    }

    @Override
    public void beginRecord() {
        beginList();
    }

    @Override
    public int readInt() {
        return new BigInteger(primitive(0x02)).intValue();
    }

    @Override
    public void endRecord() {
        endSequence();
    }

    private byte[] primitive(int expected) {
        readTag(expected);
        return content(contentLength());
    }

    private void readTag(int expected) {
        if (readTag() != expected) {
            throw new IllegalArgumentException("Expected tag " + expected + " at offset " + (pos - 1) + ", found " + tag + ".");
        }
    }

    private int contentLength() {
        int first = bytes[pos++] & 0xFF;
        // A short-form length is the byte itself, so 0x05 gives 5. In long form, 0x82 0x01 0x00
        // gives 256. Both the indefinite form (0x80) and more than four length bytes are rejected.
        if (first == 0x80 || first > 0x84) {
            throw new IllegalArgumentException("Not a DER length at offset " + (pos - 1) + ".");
        }
        int length = first;
        if (first > 0x80) {
            length = 0;
            for (int i = 0; i < (first & 0x7F); i++) {
                length = (length << 8) | (bytes[pos++] & 0xFF);
            }
        }
        // The content must fit in the array.
        if (pos + length > bytes.length) {
            throw new IllegalArgumentException("Element past the end at offset " + pos + ".");
        }
        return length;
    }

    private byte[] content(int length) {
        // The cursor moves past the content first, and the copy is then taken from the bytes just
        // skipped.
        pos += length;
        return Arrays.copyOfRange(bytes, pos - length, pos);
    }
}
