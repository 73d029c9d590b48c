package CyroLor;

import java.util.Arrays;

/**
 * One BER element (tag, length, content) that parses from and writes to bytes. Subclasses give
 * the content its structure through decode, or parseChildren for a list. Parsing may be fed in
 * pieces: a node whose bytes have not all come keeps complete false, and a later parse call at
 * the offset it returned goes on from there.
 */
class ParseNode {
    /** The identifier octet; 0 takes any tag when parsing. */
    int tag;
    /** The content octets as parsed; content and data are the same array. */
    byte[] content;
    /** The content octets to write, and those parsed. */
    byte[] data;
    boolean complete;
    /** Whether the last parse found this element, its tag matching. */
    boolean valid;
    boolean indefiniteLength;
    int headerLength;
    /** Of the content; for an indefinite length, with its end-of-contents octets once complete. */
    int length;

    private boolean tagged = true;
    private boolean parseContent = true;
    private boolean present = true;
    private boolean started;
    private int contentEnd;

    /** With tagged false, any tag is taken. */
    void setTagged(boolean tagged) {
        this.tagged = tagged;
    }

    /** With false, parse keeps the content octets and finish decodes them. */
    void setParseContent(boolean parseContent) {
        this.parseContent = parseContent;
    }

    /** An absent optional element writes nothing. */
    void setPresent(boolean present) {
        this.present = present;
    }

    boolean isPresent() {
        return present;
    }

    static int byteAt(byte[] buffer, int offset) {
        return buffer[offset] & 0xFF;
    }

    int parse(byte[] buffer) {
        return parse(buffer, 0);
    }

    /** Parses the element at offset; returns where it ends, or how far it got. */
    int parse(byte[] buffer, int offset) {
        if (!started) {
            valid = false;
            complete = false;
            // No bytes (an inner layer that is missing), too few, or another tag: not this element.
            if (buffer == null || offset + 2 > buffer.length || (tagged && tag != 0 && byteAt(buffer, offset) != tag)) {
                return offset;
            }
            int first = byteAt(buffer, offset + 1);
            // A first length octet above 0x80 counts the length octets after it, so 0x82 0x01 0x00
            // gives a 4-octet header and a length of 256. 0x80 itself marks an indefinite length.
            int header = 2 + (first > 0x80 ? first & 0x7F : 0);
            if (offset + header > buffer.length) {
                return offset;
            }
            int len = first;
            if (first > 0x80) {
                len = 0;
                for (int i = 2; i < header; i++) {
                    len = (len << 8) | byteAt(buffer, offset + i);
                }
            }
            // The tag found is recorded, so an untagged node or one with tag 0 ends up with the
            // real tag.
            tag = byteAt(buffer, offset);
            headerLength = header;
            indefiniteLength = first == 0x80;
            // An indefinite length starts at 0 and is measured once the end-of-contents octets are
            // found.
            length = indefiniteLength ? 0 : len;
            // An empty element is whole once its header is read.
            complete = len == 0;
            valid = true;
            started = true;
            offset += header;
            // For an indefinite length this is just offset; atEnd and decodeRemainder then look
            // for end-of-contents octets.
            contentEnd = offset + length;
        }
        int start = offset;
        int end;
        if (parseContent) {
            // decode sets complete; if it stays false, the next call picks up at the offset
            // returned.
            end = decode(buffer, offset);
        } else {
            end = indefiniteLength ? skipContents(buffer, offset) : offset + length;
            if (end < 0 || end > buffer.length) {
                return offset;
            }
            // For an indefinite length the kept octets leave out the two end-of-contents octets.
            content = data = Arrays.copyOfRange(buffer, offset, indefiniteLength ? end - 2 : end);
            complete = true;
        }
        if (complete) {
            // The next parse call reads a new element.
            started = false;
            // For an indefinite length, everything read after the header, end-of-contents octets
            // included.
            length = indefiniteLength ? end - start : length;
        }
        return end;
    }

    /** Decodes the content octets kept by a parse with setParseContent(false). */
    void finish() {
        if (parseContent || content == null) {
            return;
        }
        // The kept octets are decoded as a definite-length element starting at 0. The indefinite
        // flag and the length are put back afterwards.
        parseContent = true;
        boolean open = indefiniteLength;
        int len = length;
        indefiniteLength = false;
        length = content.length;
        contentEnd = length;
        decode(content, 0);
        indefiniteLength = open;
        length = len;
    }

    /** Decodes the content at offset; returns where it ends. Plain nodes keep the octets. */
    protected int decode(byte[] buffer, int offset) {
        // Indefinite or not fully arrived content keeps no octets here.
        if (!indefiniteLength && offset + length <= buffer.length) {
            content = data = Arrays.copyOfRange(buffer, offset, offset + length);
        }
        return parseChildren(buffer, offset);
    }

    /** Steps over the content; lists parse their children here. */
    protected int parseChildren(byte[] buffer, int offset) {
        return decodeRemainder(buffer, offset);
    }

    /** Steps over the rest of the content from offset, elements this node does not read. */
    int decodeRemainder(byte[] buffer, int offset) {
        int end = indefiniteLength ? skipContents(buffer, offset) : contentEnd;
        // complete only when the end falls inside the buffer; otherwise the caller is sent back to
        // offset to wait for more bytes.
        complete = end >= 0 && end <= buffer.length;
        return complete ? end : offset;
    }

    boolean atEnd(byte[] buffer, int offset) {
        // For an indefinite length, fewer than two bytes left also counts as the end.
        return indefiniteLength ? offset + 1 >= buffer.length || (buffer[offset] == 0 && buffer[offset + 1] == 0)
                : offset >= contentEnd;
    }

    // Where the end-of-contents octets after offset end, or -1 when the bytes run out first.
    private static int skipContents(byte[] buffer, int offset) {
        while (offset + 1 < buffer.length) {
            if (buffer[offset] == 0 && buffer[offset + 1] == 0) {
                return offset + 2;
            }
            // Each inner element is stepped over unparsed, which handles nested indefinite lengths
            // through this same method.
            ParseNode element = new ParseNode();
            element.setParseContent(false);
            int next = element.parse(buffer, offset);
            // A partial inner element means the bytes ran out.
            if (!element.complete) {
                return -1;
            }
            offset = next;
        }
        return -1;
    }

    /** Writes the element, tag then length then data; an absent one writes nothing. */
    public void writeTo(EncodingBuffer writer) throws EncodingException {
        if (present) {
            // Null data writes an element with empty content.
            writer.writeBytes(ByteUtil.encodeTagged(tag, data == null ? new byte[0] : data));
        }
    }

    byte[] encode() throws EncodingException {
        EncodingBuffer writer = new EncodingBuffer();
        writeTo(writer);
        return writer.toByteArray();
    }
}
