package CyroLor;

/**
 * An explicit tag around one element, value.
 */
class ExplicitNode extends ParseNode {
    ParseNode value;

    ExplicitNode(int tag, ParseNode value) {
        this.tag = tag;
        this.value = value;
    }

    @Override
    protected int decode(byte[] buffer, int offset) {
        int end = super.decode(buffer, offset);
        if (content != null) {
            value.parse(content);
        }
        return end;
    }

    @Override
    public void writeTo(EncodingBuffer writer) throws EncodingException {
        SequenceNode.write(writer, tag, value);
    }
}
