package CyroLor;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;

/**
 * Decodes the bytes of a response as they arrive and hands the text to an InputSource. A
 * character split between two pieces is kept until its last byte comes. Invalid bytes become the
 * replacement text when one is given, and are an error otherwise.
 */
public class Utf8Reader implements ResponseParser {
    private final CharsetDecoder decoder;
    private final InputSource sink;
    private final char[] chars;
    private ByteBuffer pending = ByteBuffer.allocate(0);

    public Utf8Reader(int bufferSize, String charset, String replacement, InputSource sink) {
        // Without a replacement, malformed and unmappable input are both reported as errors.
        CodingErrorAction onError = replacement == null ? CodingErrorAction.REPORT : CodingErrorAction.REPLACE;
        decoder = Charset.forName(charset).newDecoder().onMalformedInput(onError).onUnmappableCharacter(onError);
        if (replacement != null) {
            decoder.replaceWith(replacement);
        }
        this.sink = sink;
        this.chars = new char[bufferSize];
    }

    @Override
    public void parse(byte[] data, int offset, int length) throws Exception {
        // Bytes kept from the last call go first, so a character split across calls decodes whole.
        ByteBuffer in = ByteBuffer.allocate(pending.remaining() + length);
        in.put(pending).put(data, offset, length).flip();
        CharBuffer out = CharBuffer.wrap(chars);
        while (true) {
            // With endOfInput false, an incomplete character at the end stays in "in" and is not
            // reported.
            CoderResult result = decoder.decode(in, out, false);
            if (result.isError()) {
                throw new SfException("Utf8Reader", "The response is not valid " + decoder.charset() + " text.");
            }
            // Text is passed on each time the buffer holds any, and the loop repeats on overflow.
            // This way bufferSize bounds each onText call, not the response.
            if (out.position() > 0) {
                sink.onText(chars, 0, out.position());
                out.clear();
            }
            // Underflow means the input is used up or ends inside a character.
            if (result.isUnderflow()) {
                break;
            }
        }
        // Keeps only the bytes not yet decoded for the next call.
        pending = in.slice();
    }

    // The end of the bytes: a character left incomplete is an error, unless the reading is given up.
    public void finish(boolean abandoned) throws Exception {
        if (!abandoned && pending.hasRemaining()) {
            throw new SfException("Utf8Reader", "The response ends within a character.");
        }
        // Leftover bytes are dropped either way.
        pending = ByteBuffer.allocate(0);
    }
}
