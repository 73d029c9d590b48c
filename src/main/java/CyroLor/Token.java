package CyroLor;

/**
 * A token of an SQL text, with its kind and where it starts.
 */
final class Token {
    enum Kind { WORD, QUOTED, STRING, NUMBER, SYMBOL, END, INVALID }

    /**
     * The token as written; END's text is not shown in messages.
     */
    final String text;
    final Kind kind;
    /**
     * Offset in the SQL text where the token starts.
     */
    final int position;

    Token(Kind kind, String text, int position) {
        this.kind = kind;
        this.text = text;
        this.position = position;
    }

    // A keyword or symbol; quoted names and strings never match one.
    boolean matches(String keyword) {
        return (kind == Kind.WORD || kind == Kind.SYMBOL) && text.equalsIgnoreCase(keyword);
    }

    boolean isEnd() {
        return kind == Kind.END;
    }

    boolean isInvalid() {
        return kind == Kind.INVALID;
    }

    @Override
    public String toString() {
        // End tokens show as "end of statement", whatever their text.
        return kind == Kind.END ? "end of statement" : text;
    }
}
