package CyroLor;

import java.util.ArrayList;
import java.util.List;

/**
 * Page tokens kept for a statement, to be read after those its pages give.
 */
final class TokenList {
    private final List<String> tokens = new ArrayList<String>();

    void add(String token) {
        tokens.add(token);
    }

    String[] getTokens() {
        // A new array at each call; later adds do not change one already returned.
        return tokens.toArray(new String[0]);
    }
}
