package CyroLor;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the CSV result files of a Bulk query as their text comes, and gives each cell and each
 * row end to a RowSink. A file holds a header row and then the data rows; a file of a query
 * without rows holds only the line "Records not found for this query", which gives nothing.
 */
final class CsvUploadStream {
    static final String NO_RECORDS = "Records not found for this query";

    private final RowSink sink;
    private final char delimiter;
    private final StringBuilder cell = new StringBuilder();
    private boolean quoted;
    // A quote inside quotes: the end of the value, or the first of a doubled quote.
    private boolean quoteSeen;
    private boolean cellStarted;
    private int cellsInRow;
    private int row;
    // The first row of a file, held until it is known to be no empty-result line.
    private String held;
    private boolean closed;

    CsvUploadStream(RowSink sink) {
        this(sink, ',');
    }

    // Bulk 2.0 data may separate its values with another character (ColumnDelimiter).
    CsvUploadStream(RowSink sink, char delimiter) {
        this.sink = sink;
        this.delimiter = delimiter;
    }

    void write(char[] chars, int offset, int length) throws java.io.IOException {
        if (closed) {
            throw new java.io.IOException("The CSV stream is closed.");
        }
        for (int i = offset; i < offset + length; i++) {
            char c = chars[i];
            // After a quote inside quotes, the next character decides. A second quote adds one "
            // and quoting continues, so "a""b" gives a"b. Any other character closes the quotes
            // and is then read as unquoted.
            if (quoteSeen) {
                quoteSeen = false;
                if (c == '"') {
                    cell.append('"');
                    continue;
                }
                quoted = false;
            }
            if (quoted) {
                if (c == '"') {
                    quoteSeen = true;
                } else {
                    cell.append(c);
                }
            } else if (c == '"') {
                // Setting cellStarted makes "" an empty cell at the end of a line, not an absent
                // one.
                quoted = true;
                cellStarted = true;
            } else if (c == delimiter) {
                endCell();
            } else if (c == '\n') {
                // A line break ends a row even when the row is empty: one null value of a one-column query.
                cellStarted = true;
                endLine();
            } else if (c != '\r') {
                cell.append(c);
                cellStarted = true;
            }
        }
    }

    // The end of one file: a row left open ends here, and the next file starts with its header.
    void finishFile() {
        // A file whose text ends right after a closing quote closes that quote here.
        if (quoteSeen) {
            quoteSeen = false;
            quoted = false;
        }
        // A file that ends with \n adds no empty row here, because nothing is pending.
        endLine();
        held = null;
        row = 0;
        quoted = false;
    }

    void close() {
        if (!closed) {
            finishFile();
            closed = true;
        }
    }

    private void endCell() {
        String value = cell.toString();
        cell.setLength(0);
        cellStarted = false;
        cellsInRow++;
        // The first cell of a file is not passed on until more text shows that it is not the
        // no-records line.
        if (row == 0 && cellsInRow == 1) {
            held = value;
            return;
        }
        releaseHeld();
        sink.addCell(value);
    }

    private void endLine() {
        if (cellStarted || cell.length() > 0 || cellsInRow > 0) {
            endCell();
            // The line is skipped only when it is exactly that text as the lone cell of the first
            // row.
            if (row == 0 && cellsInRow == 1 && NO_RECORDS.equals(held)) {
                // The line of a query without rows: no header, no rows.
                held = null;
            } else {
                releaseHeld();
                sink.endRow();
                row++;
            }
        }
        cellsInRow = 0;
    }

    private void releaseHeld() {
        if (held != null) {
            String first = held;
            held = null;
            sink.addCell(first);
        }
    }

    // The rows of CSV text as records of its header's names; an empty value is null.
    static List<RecordMap> records(String csv, char delimiter) throws SfException {
        final List<RecordMap> rows = new ArrayList<RecordMap>();
        CsvUploadStream stream = new CsvUploadStream(new RowSink() {
            private List<String> header;
            private final List<String> cells = new ArrayList<String>();

            @Override
            public void addCell(String value) {
                cells.add(value);
            }

            @Override
            public void endRow() {
                if (header == null) {
                    header = new ArrayList<String>(cells);
                } else {
                    RecordMap row = new RecordMap();
                    // Cells beyond the header are dropped. Names beyond the end of the row are
                    // left out of the record.
                    for (int i = 0; i < header.size() && i < cells.size(); i++) {
                        // A quoted "" also gives null, since its text is the same.
                        row.put(header.get(i), cells.get(i).isEmpty() ? null : cells.get(i));
                    }
                    rows.add(row);
                }
                cells.clear();
            }
        }, delimiter);
        try {
            stream.write(csv.toCharArray(), 0, csv.length());
        } catch (java.io.IOException e) {
            throw ExceptionUtil.wrap(e);
        }
        // Closing ends a last row that has no line break.
        stream.close();
        return rows;
    }
}
