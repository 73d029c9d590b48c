package CyroLor;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Writes records as text, one line each: name=value pairs split by tabs, where \, tab, line ends
 * and = are escaped with \. RowCollector reads them back; a line of its own such as "*" is not a
 * record.
 */
public class RowWriter {
    private final Writer out;

    RowWriter(OutputStream stream) {
        // The writer buffers, so a row may reach the stream only on flush.
        out = new OutputStreamWriter(stream, StandardCharsets.UTF_8);
    }

    public void writeRow(RecordMap row, boolean flush) throws IOException {
        String separator = "";
        for (String name : row.names()) {
            // A name with several values gives one pair per value.
            for (int i = 0; i < row.count(name); i++) {
                String value = row.get(name, i);
                // A null value is written as empty, so it reads back as "".
                out.write(separator + escape(name) + "=" + escape(value == null ? "" : value));
                separator = "\t";
            }
        }
        // A record with no values is a bare line end.
        out.write('\n');
        if (flush) {
            flush();
        }
    }

    public void writeText(String text) throws IOException {
        // Text is not escaped, and RowCollector skips only a line of exactly "*", so other text
        // with an = reads back as a record.
        out.write(text + "\n");
    }

    void flush() throws IOException {
        out.flush();
    }

    private static String escape(String text) {
        // The backslash goes first; escaping it later would double the backslash of \t, \n, \r and
        // \=.
        return text.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n").replace("\r", "\\r").replace("=", "\\=");
    }
}
