/*
 * Splits incoming bytes into lines at each newline byte and turns each line into name and value
 * outputs of the context, undoing the escapes that RowWriter adds. The bytes of an unfinished line
 * stay in the buffer across add calls, and each record ends with context.markDone.
 */
package CyroLor;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads the records that RowWriter wrote, as the bytes come, into a context's output: each whole
 * line is one record.
 */
final class RowCollector {
    private final RequestContext context;
    private final ByteArrayOutputStream line = new ByteArrayOutputStream();

    RowCollector(RequestContext context) {
        this.context = context;
    }

    // A line may end in a later piece, so its start waits here.
    void add(byte[] bytes) {
        // A line is decoded only once it is whole, so a UTF-8 character split between two pieces
        // still decodes; a newline byte never occurs inside a multi-byte character.
        for (byte b : bytes) {
            if (b == '\n') {
                row(new String(line.toByteArray(), StandardCharsets.UTF_8));
                line.reset();
            } else {
                line.write(b);
            }
        }
    }

    private void row(String text) {
        if (text.equals("*")) {
            return;
        }
        StringBuilder name = new StringBuilder();
        StringBuilder value = null;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            StringBuilder part = value == null ? name : value;
            // A backslash at the very end of the line has nothing to escape and is kept as itself.
            if (c == '\\' && i + 1 < text.length()) {
                char next = text.charAt(++i);
                part.append(next == 't' ? '\t' : next == 'n' ? '\n' : next == 'r' ? '\r' : next);
            } else if (c == '=' && value == null) {
                value = new StringBuilder();
            } else if (c == '\t') {
                pair(name, value);
                name.setLength(0);
                value = null;
            } else {
                part.append(c);
            }
        }
        pair(name, value);
        context.markDone();
    }

    /**
     * A part with no = at all gives no output.
     */
    private void pair(StringBuilder name, StringBuilder value) {
        if (value != null) {
            context.addOutput(name.toString(), value.toString());
        }
    }
}
