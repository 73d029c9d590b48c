package CyroLor;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/**
 * Builds the URL at which a user authorizes the connection's OAuth app (OAuthClientId): the
 * authorize endpoint with the callback (the CallbackUrl input or CallbackURL), the scope (Scope
 * input or setting), the state and, with a PKCEVerifier, its S256 challenge. Grant_Type Implicit
 * asks for the token itself, Code (the default) for a code. Gives one record, url.
 */
final class ServiceUrlRequest implements SoapCall {
    @Override
    public String getName() {
        return "GetUserAuthorizationURL";
    }

    @Override
    public void execute(RequestContext context) throws SfException {
        ServiceContext connection = context.getAttribute("connection");
        String clientId = clientId(connection);
        // The CallbackUrl input wins over the CallbackURL setting; check below fails when both are
        // empty.
        String callback = SettingsUtil.defaultIfEmpty(context.param("CallbackUrl"), connection.get("CallbackURL"));
        SettingsUtil.check(callback, Messages.format("The '{0}' input attribute must be specified.", "CallbackUrl"));
        boolean implicit = SettingsUtil.equalsIgnoreCase(context.param("Grant_Type"), "Implicit");
        StringBuilder url = new StringBuilder(oauthEndpoint(connection, "authorize"));
        // response_type is appended first with '?', so every appendParameter after it can start
        // with '&'.
        url.append("?response_type=").append(implicit ? "token" : "code");
        appendParameter(url, "client_id", clientId);
        appendParameter(url, "redirect_uri", callback);
        appendParameter(url, "scope", SettingsUtil.defaultIfEmpty(context.param("Scope"), connection.get("Scope")));
        // The State input is passed through as given; when empty, the URL has no state.
        appendParameter(url, "state", context.param("State"));
        String verifier = SettingsUtil.defaultIfEmpty(context.param("PKCEVerifier"), connection.get("PKCEVerifier"));
        if (!SettingsUtil.isEmpty(verifier)) {
            // The challenge goes with its method, S256, and both are sent only when there is a
            // verifier.
            appendParameter(url, "code_challenge", challenge(verifier));
            appendParameter(url, "code_challenge_method", "S256");
        }
        context.addOutput("url", url.toString());
        // Marks the request done after its one record, url, has been added.
        context.markDone();
    }

    // The client id of the connection's connected app, which OAuth needs.
    static String clientId(ServiceContext connection) throws SfException {
        String clientId = connection.get("OAuthClientId");
        // Fails with this message when OAuthClientId is empty.
        SettingsUtil.check(clientId, "Set the OAuthClientId connection property to the client id of your connected app.");
        return clientId;
    }

    /**
     * An endpoint of the OAuth server: /services/oauth2/{name} on OAuthServerURL, or else on the
     * host of LoginURL (login.salesforce.com, test.salesforce.com with UseSandbox).
     */
    static String oauthEndpoint(ServiceContext connection, String name) {
        String base = connection.get("OAuthServerURL");
        if (SettingsUtil.isEmpty(base)) {
            String login = connection.get("LoginURL");
            if (SettingsUtil.isEmpty(login)) {
                login = connection.getBoolean("UseSandbox", false) ? "https://test.salesforce.com" : "https://login.salesforce.com";
            }
            URI uri = URI.create(login);
            // Only the scheme and host are kept; a path in LoginURL is dropped.
            base = uri.getScheme() + "://" + uri.getRawAuthority();
        }
        return base.replaceAll("/+$", "") + "/services/oauth2/" + name;
    }

    // The PKCE challenge of a verifier: its SHA-256, Base64url without padding.
    static String challenge(String verifier) throws SfException {
        try {
            // The verifier is read as ASCII. The 32-byte digest becomes 43 Base64url characters
            // once the padding is left off.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw ExceptionUtil.wrap(e);
        }
    }

    // Leaves out a parameter without a value.
    private static void appendParameter(StringBuilder url, String name, String value) {
        if (!SettingsUtil.isEmpty(value)) {
            // URLEncoder form-encodes the value, so a space becomes '+'. For example, the scope
            // "api refresh_token" is sent as "api+refresh_token".
            url.append('&').append(name).append('=').append(URLEncoder.encode(value, StandardCharsets.UTF_8));
        }
    }
}
