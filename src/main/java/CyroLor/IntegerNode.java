package CyroLor;

import java.math.BigInteger;

/**
 * An INTEGER: small ones as value, large ones (serial numbers) as the two's-complement octets in
 * number, which win when set.
 */
class IntegerNode extends ParseNode {
    int value;
    byte[] number;

    IntegerNode() {
        tag = 2;
    }

    @Override
    protected int decode(byte[] buffer, int offset) {
        int end = super.decode(buffer, offset);
        if (complete) {
            number = data;
            // intValue keeps only the low 32 bits, so value is exact only for small integers;
            // number keeps the whole octets.
            value = new BigInteger(data).intValue();
        }
        return end;
    }

    @Override
    public void writeTo(EncodingBuffer writer) throws EncodingException {
        // A decoded number is written back as it was read; otherwise value's minimal
        // two's-complement octets are written, e.g. 128 as 00 80.
        data = number != null ? number : BigInteger.valueOf(value).toByteArray();
        super.writeTo(writer);
    }
}
