package CyroLor;

/**
 * The tokens of a connection that a user authorized in a browser, which then called back
 * (AuthScheme OAuth or OAuthPKCE). A refresh token of such a grant is not kept over a reset of
 * the sign-in: the user authorizes again.
 */
public class OAuthCallbackHandler extends OAuthHandler {
    public OAuthCallbackHandler(ServiceContext settings) {
        // The same refresh and password steps as any OAuthHandler.
        super(settings);
    }
}
