package CyroLor;

/**
 * Keeps the OAuth tokens of a connection in its settings (OAuthAccessToken, OAuthRefreshToken)
 * and the steps that sign it in with them.
 */
public class OAuthHandler {
    protected final ConnectionSettings2 settings;
    private Step firstStep;

    public OAuthHandler(ConnectionSettings2 settings) {
        this.settings = settings;
    }

    // The access token and the session opened with it are dropped; the next request opens anew.
    public void clearAccessToken() {
        settings.remove("OAuthAccessToken");
        settings.remove("_sessionid");
    }

    public void clearRefreshToken() {
        settings.remove("OAuthRefreshToken");
    }

    // The first of the steps that sign the connection in; null when there are none.
    public Step firstStep() {
        return firstStep;
    }
}
