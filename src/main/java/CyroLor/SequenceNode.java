package CyroLor;

/**
 * A SEQUENCE whose subclass lists its fields in order: each field writes itself, and parses in
 * turn; an optional field whose tag does not match is skipped.
 */
abstract class SequenceNode extends ParseNode {
    SequenceNode() {
        // 0x30 is the DER tag of a constructed SEQUENCE.
        tag = 0x30;
    }

    /** Asked again before each field is parsed, so a field read may choose the next. */
    abstract ParseNode[] fields();

    @Override
    public void writeTo(EncodingBuffer writer) throws EncodingException {
        // An absent sequence writes nothing, not even its tag.
        if (isPresent()) {
            write(writer, tag, fields());
        }
    }

    /** Writes the fields, in order, as the content of one element with this tag. */
    static void write(EncodingBuffer writer, int tag, ParseNode... fields) throws EncodingException {
        EncodingBuffer content = new EncodingBuffer();
        for (ParseNode field : fields) {
            field.writeTo(content);
        }
        // The content is built first so that its length is known before the tag and length are
        // written.
        content.wrapWithTag(tag);
        writer.writeBytes(content.toByteArray());
    }

    @Override
    protected int decode(byte[] buffer, int offset) {
        // Parsing stops at the end of the content and leaves the later fields unread. fields() is
        // asked again on each turn.
        for (int i = 0; i < fields().length && !atEnd(buffer, offset); i++) {
            offset = fields()[i].parse(buffer, offset);
        }
        return decodeRemainder(buffer, offset);
    }
}
