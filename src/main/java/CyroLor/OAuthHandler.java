package CyroLor;

/**
 * Keeps the OAuth tokens of a connection in its settings (OAuthAccessToken, OAuthRefreshToken)
 * and the steps that sign it in by itself: with InitiateOAuth REFRESH or GETANDREFRESH, a
 * refresh_token grant for OAuthRefreshToken, then, for AuthScheme OAuthPassword, a password grant.
 */
public class OAuthHandler {
    protected final ServiceContext settings;
    private final Step steps;

    public OAuthHandler(ServiceContext settings) {
        this.settings = settings;
        // The refresh grant is tried before the password grant; null ends the chain.
        steps = new RefreshStep(settings, new PasswordStep(settings, null));
    }

    // The access token and the session opened with it are dropped; the next request opens anew.
    public void clearAccessToken() {
        settings.remove("OAuthAccessToken");
        settings.remove("_sessionid");
    }

    public void clearRefreshToken() {
        settings.remove("OAuthRefreshToken");
    }

    // The first of the steps that sign the connection in; null when InitiateOAuth is OFF.
    public Step firstStep() {
        String initiate = settings.get("InitiateOAuth");
        // An unset or empty InitiateOAuth counts as OFF; the value is compared ignoring case.
        return SettingsUtil.isEmpty(initiate) || initiate.equalsIgnoreCase("OFF") ? null : steps;
    }

    // An access token from the first step that can get one; null when none can.
    public String signIn() throws SfException {
        for (Step step = firstStep(); step != null; step = step.next()) {
            // Every step in the chain must be a GrantStep; one that returns null passes to the
            // next.
            String token = ((GrantStep) step).token();
            if (token != null) {
                return token;
            }
        }
        return null;
    }
}
