package CyroLor;

/**
 * GCMParameters: the nonce and the tag length in octets.
 */
class GcmParameters extends SequenceNode {
    OctetString nonce = new OctetString();
    IntegerNode tagLength = new IntegerNode();

    @Override
    ParseNode[] fields() {
        // The order here is the order of the fields in the encoded sequence.
        return new ParseNode[] {nonce, tagLength};
    }
}
