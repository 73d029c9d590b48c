package CyroLor;

/**
 * Reads JSON text as a sequence of tokens, without building a tree.
 */
public class JsonReader {
    private final String text;
    private int pos;

    public JsonReader(String text) {
        this.text = text;
    }

    // The next token, or null at the end.
    public JsonToken next() throws SfException {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
        if (pos == text.length()) {
            return null;
        }
        char c = text.charAt(pos);
        // Each punctuation mark is a token of its own, one character long.
        if ("{}[]:,".indexOf(c) >= 0) {
            pos++;
            return new JsonToken(String.valueOf(c));
        }
        // A number or a literal such as true or null runs up to punctuation, a quote or
        // whitespace. Its text is not checked, so any bare word becomes a token.
        if (c != '"') {
            int start = pos;
            while (pos < text.length() && "{}[]:,\"".indexOf(text.charAt(pos)) < 0 && !Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
            return new JsonToken(text.substring(start, pos));
        }
        StringBuilder value = new StringBuilder();
        for (pos++; pos < text.length(); pos++) {
            c = text.charAt(pos);
            if (c == '"') {
                pos++;
                return new JsonToken(value.toString());
            }
            // A backslash that is the last character is kept as is, and the string then ends
            // unclosed.
            if (c == '\\' && pos + 1 < text.length()) {
                c = text.charAt(++pos);
                if (c == 'u' && pos + 4 < text.length()) {
                    value.append((char) Integer.parseInt(text.substring(pos + 1, pos + 5), 16));
                    // Together with the loop's pos++, this moves past the fourth digit.
                    pos += 4;
                    continue;
                }
                // \b \f \n \r \t stand for control characters; any other escaped character for itself.
                int escape = "bfnrt".indexOf(c);
                c = escape < 0 ? c : "\b\f\n\r\t".charAt(escape);
            }
            value.append(c);
        }
        // Reached only when the text ends inside a string.
        throw new SfException("JsonReader", "The JSON text has a string with no closing quote.");
    }

    // The names and values of JSON text: those of nested objects by their own names, the items of an
    // array of values each under the array's name.
    static RecordMap record(String json) throws SfException {
        RecordMap record = new RecordMap();
        java.util.Deque<String> open = new java.util.ArrayDeque<String>();
        JsonReader reader = new JsonReader(json);
        String name = null;
        boolean value = false;
        // name is the last string read where a name can stand, and value is whether a ':' has
        // followed it.
        for (JsonToken token = reader.next(); token != null; token = reader.next()) {
            String text = token.value;
            if (text.equals(":")) {
                value = true;
                continue;
            }
            if (text.equals("{") || text.equals("[")) {
                // An array that is the value of a name is pushed as "[name", so its bare items go
                // under that name: {"ids":["a","b"]} gives ids=a and ids=b.
                open.push(text.equals("[") && value && name != null ? "[" + name : text);
            } else if (text.equals("}") || text.equals("]")) {
                // poll returns null on an empty stack, so an extra closing mark is ignored.
                open.poll();
            } else if (!text.equals(",") && value && name != null) {
                // The literal null is stored as a null value; every other value is stored as its
                // text.
                record.add(name, text.equals("null") ? null : text);
            } else if (!text.equals(",") && open.peek() != null && open.peek().length() > 1) {
                record.add(open.peek().substring(1), text);
            } else if (!text.equals(",")) {
                // Any other token is taken as a name, waiting for its ':'.
                name = text;
                continue;
            }
            // The name and the value state reset after each value, opening mark or closing mark.
            name = null;
            value = false;
        }
        return record;
    }
}
