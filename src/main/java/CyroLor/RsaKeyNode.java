package CyroLor;

/**
 * RSAPublicKey: the modulus and the public exponent.
 */
class RsaKeyNode extends SequenceNode {
    IntegerNode modulus = new IntegerNode();
    IntegerNode exponent = new IntegerNode();

    @Override
    ParseNode[] fields() {
        // The order here is the encoding order: the modulus is parsed and written before the
        // exponent.
        return new ParseNode[] {modulus, exponent};
    }
}
