/*
 * Converts the content of an OBJECT IDENTIFIER between its base-128 BER octets and dotted text.
 * decode fills value from the parsed data once the element is complete. writeTo rebuilds data from
 * value before the inherited write, so value must be set before writing.
 */
package CyroLor;

import java.io.ByteArrayOutputStream;

/**
 * An OBJECT IDENTIFIER, held as its dotted text in value.
 */
class ObjectIdentifier extends ParseNode {
    String value;

    ObjectIdentifier() {
        tag = 6;
    }

    @Override
    protected int decode(byte[] buffer, int offset) {
        int end = super.decode(buffer, offset);
        if (complete) {
            value = toText(data);
        }
        return end;
    }

    @Override
    public void writeTo(EncodingBuffer writer) throws EncodingException {
        data = toBytes(value);
        super.writeTo(writer);
    }

    static String toText(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        long arc = 0;
        for (byte b : bytes) {
            // Each octet adds seven bits, and a clear high bit ends the arc, so 0x86 0x48 gives (6
            // << 7) | 0x48 = 840.
            arc = (arc << 7) | (b & 0x7F);
            if ((b & 0x80) == 0) {
                if (text.length() == 0) {
                    // The first octets carry two arcs: 40 * first + second.
                    int first = (int) Math.min(arc / 40, 2);
                    // Capping the first arc at 2 lets the second arc of 2 exceed 39, so a combined
                    // value of 120 gives 2.40, not 3.0.
                    text.append(first).append('.').append(arc - 40L * first);
                } else {
                    text.append('.').append(arc);
                }
                arc = 0;
            }
        }
        return text.toString();
    }

    static byte[] toBytes(String text) throws EncodingException {
        String[] parts = text == null ? new String[0] : text.trim().split("\\.");
        try {
            if (parts.length < 2) {
                throw new NumberFormatException();
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int i = 1; i < parts.length; i++) {
                // The first two arcs share one value, 40 * first + second, so "1.2.840" writes 42
                // first.
                long arc = Long.parseLong(parts[i]) + (i == 1 ? 40 * Long.parseLong(parts[0]) : 0);
                // The shift starts at the highest multiple of seven below the top set bit, so 840
                // writes 0x86 then 0x48, and arc | 1 keeps a zero arc to one octet.
                for (int shift = (63 - Long.numberOfLeadingZeros(arc | 1)) / 7 * 7; shift > 0; shift -= 7) {
                    out.write((int) (arc >>> shift) & 0x7F | 0x80);
                }
                out.write((int) arc & 0x7F);
            }
            return out.toByteArray();
        } catch (NumberFormatException e) {
            throw new EncodingException("Not an object identifier: " + text);
        }
    }
}
