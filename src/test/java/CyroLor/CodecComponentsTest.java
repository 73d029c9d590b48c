package CyroLor;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * PpmdEncoder's header and states, ConnectionListenerAdapter's quoting, and TextPayload over a missing layer.
 */
class CodecComponentsTest {
    @Test
    void ppmdEncoderWritesHeaderThenEnds() throws Exception {
        // Sixteen bytes leave more room than the two-byte header needs.
        byte[] out = new byte[16];
        PpmdEncoder encoder = new PpmdEncoder(16, 64);
        // 15 | 63 << 4 = 1023, low byte first; with no input the stream ends at once.
        assertEquals(2, encoder.write(out, 0, out.length));
        assertEquals((byte) 0xFF, out[0]);
        assertEquals(0x03, out[1]);
        assertEquals(2, encoder.state);
        // Once the state is 2, writes add nothing more.
        assertEquals(0, encoder.write(out, 0, out.length));

        // Finishing (state 1) before any write still writes the header first.
        encoder = new PpmdEncoder(6, 16);
        // The state is set directly, so no data or finishing call comes before this write.
        encoder.state = 1;
        // Offset 4 with length 2 leaves room for the header only. 5 | 15 << 4 = 245, written as
        // 0xF5 then 0x00.
        assertEquals(2, encoder.write(out, 4, 2));
        assertEquals(5 | 15 << 4, (out[4] & 0xFF) | (out[5] & 0xFF) << 8);
        assertEquals(2, encoder.state);
    }

    @Test
    void adapterQuotesStrings() {
        ConnectionListenerAdapter adapter = new ConnectionListenerAdapter();
        // Inner single quotes are doubled and the whole value is wrapped in single quotes. Null is
        // refused, not quoted.
        assertEquals("'it''s'", adapter.quoteString("it's"));
        assertThrows(SessionRuntimeException.class, () -> adapter.quoteString(null));
    }

    @Test
    void textPayloadWithoutItsInnerLayerGivesNoText() {
        // 30 03 { 04 01 { 41 } }: the second layer holds one byte, too few for a third.
        TextPayload payload = new TextPayload();
        // All five bytes count as consumed, even though no text is found.
        assertEquals(5, payload.parse(new byte[] {0x30, 0x03, 0x04, 0x01, 0x41}));
        assertEquals("", payload.decodedText);
    }
}
