/*
 * Picks one of three grants when executed, and either posts it to the token endpoint or hands it
 * to PasswordStep. It then copies the fields of the token response to outputs under fixed names
 * and marks the request done. The refresh flag fixed at construction chooses both the operation's
 * name and the refresh_token path. The connection's settings fill in Verifier, PKCEVerifier and
 * the callback URL when the request leaves them empty.
 */
package CyroLor;

/**
 * Operations salesforceAuth (GetOAuthAccessToken) and salesforceRefreshSession
 * (RefreshOAuthAccessToken): a token from the token endpoint. GetOAuthAccessToken exchanges the
 * code that the authorization URL called back with (Verifier, or OAuthVerifier) and, for PKCE,
 * its PKCEVerifier; with GrantType PASSWORD, or AuthScheme OAuthPassword, it grants the token for
 * User, Password and SecurityToken. RefreshOAuthAccessToken gets a new token for a refresh token.
 */
final class OAuthTokenOperation implements SoapCall {
    private final boolean refresh;

    OAuthTokenOperation(boolean refresh) {
        this.refresh = refresh;
    }

    @Override
    public String getName() {
        return refresh ? "salesforceRefreshSession" : "salesforceAuth";
    }

    @Override
    public void execute(RequestContext context) throws SfException {
        ServiceContext connection = context.getAttribute("connection");
        String verifier = null;
        RecordMap token;
        // Refresh is checked first, so GrantType is ignored for salesforceRefreshSession.
        // Otherwise an empty GrantType means PASSWORD for AuthScheme OAuthPassword and CODE for
        // any other scheme. An explicit GrantType CODE therefore takes the code path even under
        // OAuthPassword.
        if (refresh) {
            SettingsUtil.check(context.param("refresh_token"), Messages.format("The '{0}' input attribute must be specified.", "OAuthRefreshToken"));
            token = TokenRequest.post(context, "grant_type", "refresh_token", "refresh_token", context.param("refresh_token"));
        } else if (SettingsUtil.equalsIgnoreCase(SettingsUtil.defaultIfEmpty(context.param("GrantType"),
                SettingsUtil.equalsIgnoreCase(connection.get("AuthScheme"), "OAuthPassword") ? "PASSWORD" : "CODE"), "PASSWORD")) {
            token = PasswordStep.grant(context);
        } else {
            // The request's Verifier wins; only when it is empty is the connection's OAuthVerifier
            // used.
            String code = SettingsUtil.defaultIfEmpty(context.param("Verifier"), connection.get("OAuthVerifier"));
            if (SettingsUtil.isEmpty(code)) {
                throw ErrorFactory.missingInput(context, "Give as Verifier the code that the URL of GetOAuthAuthorizationURL called back with.");
            }
            // verifier stays null on the refresh and password paths, so the PKCEVerifier output is
            // null there; on the code path the same value is sent as code_verifier and returned.
            verifier = SettingsUtil.defaultIfEmpty(context.param("PKCEVerifier"), connection.get("PKCEVerifier"));
            token = TokenRequest.post(context, "grant_type", "authorization_code", "code", code,
                    "redirect_uri", SettingsUtil.defaultIfEmpty(context.param("CallbackUrl"), connection.get("CallbackURL")), "code_verifier", verifier);
        }
        context.addOutput("OAuthAccessToken", token.get("access_token"));
        context.addOutput("OAuthRefreshToken", token.get("refresh_token"));
        context.addOutput("Instance_Url", token.get("instance_url"));
        context.addOutput("Id", token.get("id"));
        context.addOutput("Issued_At", token.get("issued_at"));
        context.addOutput("Signature", token.get("signature"));
        context.addOutput("Scope", token.get("scope"));
        context.addOutput("ExpiresIn", token.get("expires_in"));
        // A trailing /services/oauth2/token is cut from the token endpoint to leave the server's
        // base address; an endpoint that does not end that way is returned whole.
        context.addOutput("OAuthServerUrl", ServiceUrlRequest.oauthEndpoint(connection, "token").replaceFirst("/services/oauth2/token$", ""));
        context.addOutput("PKCEVerifier", verifier);
        context.markDone();
    }
}
