package CyroLor;

/**
 * A token of JSON text: the text of a string (unescaped), of a number or literal, or a
 * punctuation mark ({ } [ ] : ,).
 */
public class JsonToken {
    /**
     * A string loses its quotes, so "1" and 1 give the same value.
     */
    public final String value;

    public JsonToken(String value) {
        this.value = value;
    }
}
