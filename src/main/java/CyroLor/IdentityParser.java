/*
 * Reads the name as NameParser does, then, only when the next token is @, consumes it and reads a
 * host name; without @ the host stays null.
 */
package CyroLor;

/**
 * Reads a user as user[@host].
 */
final class IdentityParser extends NameParser {
    private String hostName;

    IdentityParser(SqlParser parser) {
        super(parser);
    }

    @Override
    void parse() throws Exception {
        super.parse();
        if (parser.peekToken().matches("@")) {
            parser.nextToken();
            hostName = parser.parseName(true);
        }
    }

    String getUserName() {
        return getName();
    }

    String getHostName() {
        return hostName;
    }
}
