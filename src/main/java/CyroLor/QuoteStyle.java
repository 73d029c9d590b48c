package CyroLor;

/**
 * The quotes that a dialect puts around names.
 */
enum QuoteStyle {
    // The double quotes of standard SQL, which SQLite takes too.
    STANDARD("\"", "\"");

    /**
     * Written before a name; close is written after it, and for STANDARD both are the double
     * quote.
     */
    final String open;
    final String close;

    QuoteStyle(String open, String close) {
        this.open = open;
        this.close = close;
    }
}
