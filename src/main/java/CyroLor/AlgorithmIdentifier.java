package CyroLor;

/**
 * An algorithm and its parameters: NULL until set, and written only while present.
 */
class AlgorithmIdentifier extends SequenceNode {
    ObjectIdentifier oid = new ObjectIdentifier();
    ParseNode parameters = new NullNode();

    @Override
    ParseNode[] fields() {
        return new ParseNode[] {oid, parameters};
    }

    @Override
    protected int decode(byte[] buffer, int offset) {
        offset = oid.parse(buffer, offset);
        // With nothing after the identifier, the parameters stay a NULL node but are marked
        // absent, so nothing is written for them.
        if (atEnd(buffer, offset)) {
            parameters.setPresent(false);
        } else {
            // Parameters of any kind; a named curve's is an object identifier.
            parameters = byteAt(buffer, offset) == 6 ? new ObjectIdentifier() : new ParseNode();
            offset = parameters.parse(buffer, offset);
        }
        return decodeRemainder(buffer, offset);
    }
}
