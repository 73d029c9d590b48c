package CyroLor;

/**
 * For AuthScheme OAuthPassword: gets an access token for User, Password and SecurityToken
 * (password grant) and keeps it until a reset, after which it asks again.
 */
final class PasswordStep extends GrantStep implements ResettableStep {
    private String token;

    PasswordStep(ServiceContext connection, Step next) {
        super(connection, next);
    }

    @Override
    String token() throws SfException {
        // Only AuthScheme OAuthPassword asks for a token; otherwise this returns null or a token
        // got earlier.
        if (token == null && SettingsUtil.equalsIgnoreCase(connection.get("AuthScheme"), "OAuthPassword")) {
            try {
                // A failed grant leaves token null, so the next call asks again.
                token = grant(request()).get("access_token");
            } catch (SfException e) {
                throw refused(e);
            }
        }
        return token;
    }

    @Override
    public void resetOAuth() {
        // The next token() call sends a new grant.
        token = null;
    }

    // The password grant for the user of the context's connection: the password followed by the security token.
    static RecordMap grant(RequestContext context) throws SfException {
        ServiceContext connection = context.getAttribute("connection");
        SettingsUtil.check(connection.get("User"), "The password grant needs User and Password.");
        // Password and security token are sent joined: "pw" and "TOK" give "pwTOK"; either may be
        // empty.
        String password = SettingsUtil.defaultIfEmpty(connection.get("Password"), "") + SettingsUtil.defaultIfEmpty(connection.get("SecurityToken"), "");
        return TokenRequest.post(context, "grant_type", "password", "username", connection.get("User"), "password", password);
    }
}
