package CyroLor;

import java.util.Arrays;

/**
 * An element kept whole as its DER octets in der, such as a certificate's issuer name.
 */
class DerNode extends ParseNode {
    byte[] der;

    DerNode() {
        // 0x30 is the DER tag of a SEQUENCE.
        tag = 0x30;
    }

    @Override
    protected int decode(byte[] buffer, int offset) {
        int end = super.decode(buffer, offset);
        // The copy starts headerLength octets before offset, so der keeps the tag and length
        // octets as well as the content.
        der = Arrays.copyOfRange(buffer, offset - headerLength, end);
        return end;
    }

    @Override
    public void writeTo(EncodingBuffer writer) {
        // An absent element writes nothing.
        if (isPresent()) {
            writer.writeBytes(der);
        }
    }
}
