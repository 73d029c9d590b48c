package CyroLor;

/**
 * RC2-CBC-Parameter: the parameter version that stands for the effective key bits, and the IV.
 */
class Rc2Parameters extends SequenceNode {
    IntegerNode version = new IntegerNode();
    OctetString iv = new OctetString();

    /**
     * The fields are encoded in this order, so the version must stay ahead of the IV.
     */
    @Override
    ParseNode[] fields() {
        return new ParseNode[] {version, iv};
    }

    /** 40, 64 and 128 bits have their own version numbers (RFC 8018); 256 and more stand as they are. */
    void setKeyBits(int bits) {
        version.value = bits == 40 ? 160 : bits == 64 ? 120 : bits == 128 ? 58 : bits;
    }
}
