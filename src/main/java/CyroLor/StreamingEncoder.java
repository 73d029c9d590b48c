package CyroLor;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;

/**
 * Encodes text through a fixed buffer and hands each full buffer to a sink, so that a long
 * string is never encoded into one array of its own.
 */
final class StreamingEncoder {
    private final CharsetEncoder encoder;
    private final ByteBuffer buffer;
    private final ByteSink sink;

    StreamingEncoder(int bufferSize, Charset charset, ByteSink sink) {
        // REPLACE writes replacement bytes for unpaired surrogates and unmappable characters
        // instead of failing.
        this.encoder = charset.newEncoder()
                .onMalformedInput(CodingErrorAction.REPLACE)
                .onUnmappableCharacter(CodingErrorAction.REPLACE);
        this.buffer = ByteBuffer.allocate(bufferSize);
        this.sink = sink;
    }

    void write(String text) throws Exception {
        encode(CharBuffer.wrap(text), false);
    }

    // Ends the text written so far: the rest of the buffer goes to the sink and the encoder is
    // ready for the next text.
    void flush() throws Exception {
        // CharsetEncoder requires an end-of-input encode call before flush.
        encode(CharBuffer.allocate(0), true);
        // flush can also fill the buffer. The buffer is emptied until flush reports nothing left.
        while (encoder.flush(buffer).isOverflow()) {
            drain();
        }
        drain();
        // Without reset, the encoder would refuse the next write after flush.
        encoder.reset();
    }

    private void encode(CharBuffer text, boolean endOfInput) throws Exception {
        CoderResult result;
        // Overflow means the buffer is full. It is emptied to the sink, and encoding resumes where
        // it stopped.
        while ((result = encoder.encode(text, buffer, endOfInput)).isOverflow()) {
            drain();
        }
        if (result.isError()) {
            result.throwException();
        }
    }

    private void drain() throws Exception {
        // The sink is not called when nothing is buffered.
        if (buffer.position() > 0) {
            sink.write(buffer.array(), 0, buffer.position());
            buffer.clear();
        }
    }
}
