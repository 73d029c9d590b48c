package CyroLor;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * A request to the OAuth token endpoint (/services/oauth2/token of OAuthServerURL or the login
 * host): the form values of a grant, with the client id and secret of the connection's app. The
 * JSON answer (access_token, refresh_token, instance_url, id, issued_at, signature, scope) is one
 * record; a refused grant fails with the server's error, such as invalid_grant.
 */
final class TokenRequest {
    private TokenRequest() {
    }

    // form: names and values in turn; a value that is not given is left out.
    static RecordMap post(RequestContext context, String... form) throws SfException {
        ServiceContext connection = context.getAttribute("connection");
        StringBuilder body = new StringBuilder("client_id=").append(URLEncoder.encode(ServiceUrlRequest.clientId(connection), StandardCharsets.UTF_8));
        String secret = connection.get("OAuthClientSecret");
        // Starting at -2 puts client_secret first, as one more name-value pair. For example, form
        // {"grant_type", "refresh_token", "refresh_token", ""} sends only client_id, client_secret
        // and grant_type. An odd-length form fails on its last name.
        for (int i = -2; i < form.length; i += 2) {
            String name = i < 0 ? "client_secret" : form[i];
            String value = i < 0 ? secret : form[i + 1];
            // Empty values, including a missing secret, are left out rather than sent as "name=".
            // Names are appended unencoded, so they must already be form-safe.
            if (!SettingsUtil.isEmpty(value)) {
                body.append('&').append(name).append('=').append(URLEncoder.encode(value, StandardCharsets.UTF_8));
            }
        }
        HttpRequest request = new HttpRequest(context.getSettings(), ConfigParser.getConfig(context));
        request.setUrl(ServiceUrlRequest.oauthEndpoint(connection, "token"));
        request.setContentType("application/x-www-form-urlencoded");
        request.setMimeType("application/json");
        request.setBody(body.toString());
        // Only the first record of the JSON answer is returned.
        return RecordReader.fromJson(request.send("POST"), "The token response")[0];
    }
}
