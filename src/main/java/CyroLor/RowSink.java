package CyroLor;

/**
 * Takes the cells of delimited text one after the other, and the end of each row.
 */
interface RowSink {
    void addCell(String value);

    /**
     * Ends the row of the cells added since the last endRow.
     */
    void endRow();
}
