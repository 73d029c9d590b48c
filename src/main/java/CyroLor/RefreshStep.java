package CyroLor;

/**
 * Gets a new access token for the connection's OAuthRefreshToken (refresh_token grant) and keeps
 * it as OAuthAccessToken, as a token the user gave.
 */
final class RefreshStep extends GrantStep {
    RefreshStep(ServiceContext connection, Step next) {
        super(connection, next);
    }

    @Override
    String token() throws SfException {
        String refreshToken = connection.get("OAuthRefreshToken");
        if (SettingsUtil.isEmpty(refreshToken)) {
            // No refresh token means no request is made.
            return null;
        }
        try {
            String token = TokenRequest.post(request(), "grant_type", "refresh_token", "refresh_token", refreshToken).get("access_token");
            // Kept before returning, so later sign-ins use it as a token the user gave.
            connection.put("OAuthAccessToken", token);
            return token;
        } catch (SfException e) {
            throw refused(e);
        }
    }
}
