package CyroLor;

/**
 * What a request learned of its OAuth token when the server refused it: the token expired (the
 * access token is no longer taken) or was revoked (the refresh token is no longer taken either).
 * The type says how the token was had: CREDENTIALS when the connection's own credentials got it,
 * AUTHORIZATION when a user authorized it.
 */
public class TokenState {
    private final boolean expired;
    private final boolean revoked;
    private final String type;

    public TokenState(boolean expired, boolean revoked, String type) {
        this.expired = expired;
        this.revoked = revoked;
        this.type = type;
    }

    /**
     * The state that an error of a request on the connection tells, or null when the error is
     * not about its OAuth token. Salesforce refuses an expired access token as
     * INVALID_SESSION_ID; a grant of the connection's own that the token endpoint refuses as
     * invalid_grant (a refused login, GrantStep) means its refresh token is revoked.
     */
    public static TokenState of(ServiceContext connection, SfException error) throws SfException {
        // Without OAuth there is no token to report on, so every error gives null.
        if (connection == null || !SalesforceSoapAction.usesOAuth(connection)) {
            return null;
        }
        String message = SettingsUtil.getMessage(error);
        // Checked first: an expired session is reported as expired, not revoked, even if the
        // message also holds invalid_grant.
        if (message.contains("INVALID_SESSION_ID")) {
            return new TokenState(true, false, typeOf(connection));
        }
        // Both SQL state 28000 and invalid_grant are needed; a 28000 with any other message gives
        // null.
        boolean refusedGrant = "28000".equals(error.getSQLState()) && message.contains("invalid_grant");
        return refusedGrant ? new TokenState(false, true, typeOf(connection)) : null;
    }

    // The schemes whose tokens the connection gets with its own credentials.
    static String typeOf(ServiceContext connection) {
        String[] credentials = {"OAuthPassword", "OAuthClient", "OAuthJWT"};
        // Matching ignores case; every other scheme counts as AUTHORIZATION.
        return SettingsUtil.containsIgnoreCase(credentials, connection.get("AuthScheme"), true) ? "CREDENTIALS" : "AUTHORIZATION";
    }

    public boolean isExpired() {
        return expired;
    }

    public boolean isRevoked() {
        return revoked;
    }

    public String getType() {
        return type;
    }
}
