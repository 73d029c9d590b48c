package CyroLor;

/**
 * A row that a query reads, with what describes it: the query over the object that it names.
 */
public class Row {
    private final Metadata metadata;

    public Row(RowSource query) {
        // Made once, so every call to metadata() gives the same one.
        this.metadata = new Metadata(query);
    }

    public Metadata metadata() {
        return metadata;
    }

    public static class Metadata {
        private final RowSource query;

        Metadata(RowSource query) {
            this.query = query;
        }

        // The query that names the object; ConfigParser.findField reads its WHERE.
        public RowSource objectName() {
            // This returns the query itself, not a name string.
            return query;
        }
    }
}
