package CyroLor;

/**
 * Reads a name: a word, a quoted name or a string.
 */
class NameParser {
    protected final SqlParser parser;
    private String name;

    NameParser(SqlParser parser) {
        this.parser = parser;
    }

    void parse() throws Exception {
        // Kept for getName, which is null until parse runs.
        name = parser.parseName(true);
    }

    String getName() {
        return name;
    }
}
