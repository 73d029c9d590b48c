package CyroLor;

/**
 * One run of a statement, as its cursors report it: the pages and rows fetched so far.
 */
final class StatementHandle {
    private int pages;
    private long rows;

    void pageFetched(int size) {
        // An empty page still counts as a page and adds no rows.
        pages++;
        rows += size;
    }

    @Override
    public String toString() {
        return pages + " page(s), " + rows + " row(s)";
    }
}
