package CyroLor;

import java.math.BigInteger;
import java.util.Map;
import java.util.TreeMap;

/**
 * A message of numbered, optional fields, each a BER element. It is written as one element of
 * its own tag holding each field under the context tag [n] of its number.
 */
class MessageBase extends ParseNode {
    /**
     * A TreeMap, so fields are written in ascending number order whatever order setField ran in;
     * setting a number again replaces its field.
     */
    private final Map<Integer, ParseNode> fields = new TreeMap<>();

    /** A SEQUENCE until setTag says otherwise. */
    MessageBase() {
        tag = 0x30;
    }

    ParseNode getField(int number) {
        return fields.get(number);
    }

    boolean hasField(int number) {
        return fields.containsKey(number);
    }

    void setField(ParseNode field, int number) {
        fields.put(number, field);
    }

    /**
     * data is big-endian two's complement and must not be empty; only the low 64 bits are kept.
     */
    long readLong(ParseNode field, long defaultValue) {
        return field == null ? defaultValue : new BigInteger(field.data).longValue();
    }

    boolean readBoolean(ParseNode field, boolean defaultValue) {
        // Any nonzero first octet reads as true; data needs at least one octet.
        return field == null ? defaultValue : field.data[0] != 0;
    }

    ParseNode encodeBoolean(boolean value) {
        // 0xFF is the DER form of TRUE.
        return primitive(1, new byte[] {(byte) (value ? 0xFF : 0)});
    }

    ParseNode encodeLong(long value) {
        // The shortest two's complement form: 127 is 7F, 128 is 00 80.
        return primitive(2, BigInteger.valueOf(value).toByteArray());
    }

    /** The identifier octet of a constructed element with this tag number, universal until setTagClass. */
    int createTag(long number) {
        // The number must be below 31 to fit one octet; 3 gives 0x23.
        return 0x20 | (int) number;
    }

    void setTag(int tag) {
        this.tag = tag;
    }

    /** 0x40 application, 0x80 context, 0xC0 private. */
    void setTagClass(int tagClass) {
        // The constructed bit and number are kept: 0x23 with 0x40 becomes 0x63.
        tag = (tag & 0x3F) | tagClass;
    }

    /** Copies the fields of another message of the same kind. */
    void copyFields(MessageBase other) {
        // Fields of the same number are overwritten; the nodes are shared, not copied.
        fields.putAll(other.fields);
    }

    @Override
    public void writeTo(EncodingBuffer writer) throws EncodingException {
        ParseNode[] tagged = new ParseNode[fields.size()];
        int i = 0;
        for (Map.Entry<Integer, ParseNode> field : fields.entrySet()) {
            // The number must be below 31, or it spills into the class and constructed bits.
            tagged[i++] = new ExplicitNode(0xA0 | field.getKey(), field.getValue());
        }
        SequenceNode.write(writer, tag, tagged);
    }

    private static ParseNode primitive(int tag, byte[] data) {
        ParseNode node = new ParseNode();
        node.tag = tag;
        node.data = data;
        return node;
    }
}
