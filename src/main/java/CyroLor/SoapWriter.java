package CyroLor;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Writes the text of a request body to a sink in UTF-8, and marks the request as such. With a
 * replacement, characters that Salesforce refuses in XML (the private use areas) are replaced.
 */
public class SoapWriter extends Writer {
    private final Writer out;
    private final String replacement;

    public SoapWriter(SessionConfig request, OutputSink sink, String replacement) {
        // The header is set before any body byte reaches the sink, and names UTF-8 because the
        // writer below encodes in UTF-8.
        request.setHeader("Content-Type", "text/xml; charset=utf-8");
        this.out = new OutputStreamWriter(new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                // A single byte goes to the sink as a one-byte array.
                sink.write(new byte[] { (byte) b }, 0, 1);
            }

            @Override
            public void write(byte[] data, int offset, int length) throws IOException {
                sink.write(data, offset, length);
            }
        }, StandardCharsets.UTF_8);
        this.replacement = replacement;
    }

    @Override
    public void write(char[] chars, int offset, int length) throws IOException {
        for (int i = offset; i < offset + length; i++) {
            // With a null replacement every character passes unchanged; otherwise each refused
            // character becomes the whole replacement string.
            if (replacement != null && SalesforceSoapAction.isInvalidXmlChar(chars[i])) {
                out.write(replacement);
            } else {
                out.write(chars[i]);
            }
        }
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }

    @Override
    public void close() throws IOException {
        // Closing flushes the encoder into the sink; the sink stays open, since the stream
        // wrapping it does nothing on close.
        out.close();
    }
}
