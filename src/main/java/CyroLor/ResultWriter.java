package CyroLor;

import java.util.ArrayList;
import java.util.List;

/**
 * Takes the rows of a Bulk query as records: begin names the columns, which are then fixed (the
 * writer is closed to other headers), and each row written becomes a record of those columns.
 */
final class ResultWriter {
    private String[] columns;
    private List<RecordMap> records = new ArrayList<RecordMap>();

    // Once begun, the columns stay: a later file of the same query brings its header again.
    boolean isClosed() {
        return columns != null;
    }

    // capacity is the count of values expected at first, a page of rows of every column.
    void begin(int capacity, String[] columns) throws SfException {
        // The columns are set once; a second begin fails with HY010.
        if (isClosed()) {
            throw new SfException(Messages.get("The columns of the result are given already."), "HY010", 0);
        }
        // A copy, so later changes to the caller's array leave the writer's columns alone.
        this.columns = columns.clone();
        // Rows expected is values over columns, at least 16: 1000 values over 4 columns gives 250.
        // No columns divides by 1.
        records = new ArrayList<RecordMap>(Math.max(16, capacity / Math.max(1, columns.length)));
    }

    RowBuffer newRow() throws SfException {
        if (!isClosed()) {
            // A row can only be sized once the columns are known.
            throw new SfException(Messages.get("A row is asked for before the columns of the result are given."), "HY010", 0);
        }
        return new RowBuffer(columns.length);
    }

    void writeRow(RowBuffer row) {
        RecordMap record = new RecordMap();
        for (int i = 0; i < columns.length; i++) {
            // A cell never set gives null.
            record.put(columns[i], row.get(i));
        }
        records.add(record);
    }

    List<RecordMap> getRecords() {
        // The live list, not a copy.
        return records;
    }
}
