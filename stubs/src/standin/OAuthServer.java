// The OAuth endpoints of the Salesforce stand-in under /services/oauth2/ for the connected app of the data file. authorize
// approves at once as the data file's user, since no one is there to log in, and calls back with a code or, for
// response_type=token, with the access token itself. token grants access tokens (sessions of the org) for a code
// (checking the PKCE verifier against the challenge the code was given for), for the user's password followed by the
// security token, or for a refresh token that a code grant gave.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntSupplier;
import org.w3c.dom.Element;

final class OAuthServer {
    private final Element org;
    private final Element app;
    private final Element user;
    private final Set<String> sessions;
    private final IntSupplier port;
    // The codes that authorize gave and no token request has used: code -> redirect_uri, code_challenge, scope.
    private final Map<String, String[]> codes = new ConcurrentHashMap<>();
    private final Set<String> refreshTokens = ConcurrentHashMap.newKeySet();

    OAuthServer(Element org, Set<String> sessions, IntSupplier port) {
        this.org = org;
        this.app = (Element) org.getElementsByTagName("connectedApp").item(0);
        this.user = (Element) org.getElementsByTagName("user").item(0);
        this.sessions = sessions;
        this.port = port;
    }

    void handle(HttpExchange exchange) throws IOException {
        Map<String, String> parameters = form(exchange.getRequestURI().getRawQuery());
        try {
            if (exchange.getRequestURI().getPath().endsWith("/authorize")) {
                exchange.getResponseHeaders().set("Location", authorize(parameters));
                exchange.sendResponseHeaders(302, -1);
                exchange.close();
            } else if (exchange.getRequestURI().getPath().endsWith("/token") && exchange.getRequestMethod().equals("POST")) {
                String json = token(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                RestResources.reply(exchange, 200, "application/json;charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
            } else {
                throw new RestResources.HttpError(404, "not_found", "no such OAuth endpoint");
            }
        } catch (RestResources.HttpError e) {
            String json = "{\"error\":\"" + e.code + "\",\"error_description\":\"" + e.getMessage() + "\"}";
            RestResources.reply(exchange, e.status, "application/json;charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
        }
    }

    // Where the browser goes back to: the callback with the code, or with the token in the fragment.
    private String authorize(Map<String, String> parameters) throws RestResources.HttpError {
        if (!app.getAttribute("clientId").equals(parameters.get("client_id"))) {
            throw new RestResources.HttpError(400, "invalid_client_id", "client identifier invalid");
        }
        String callback = parameters.getOrDefault("redirect_uri", "");
        if (!app.getAttribute("callbackUrl").equals(callback)) {
            throw new RestResources.HttpError(400, "redirect_uri_mismatch", "redirect_uri must match configuration");
        }
        String state = parameters.containsKey("state") ? "&state=" + encode(parameters.get("state")) : "";
        switch (parameters.getOrDefault("response_type", "")) {
            case "code":
                String code = "aPrx" + UUID.randomUUID().toString().replace("-", "");
                codes.put(code, new String[] {callback, parameters.get("code_challenge"), parameters.getOrDefault("scope", "api")});
                return callback + "?code=" + encode(code) + state;
            case "token":
                return callback + "#access_token=" + encode(newToken()) + "&instance_url=" + encode(instanceUrl()) + "&token_type=Bearer" + state;
            default:
                throw new RestResources.HttpError(400, "unsupported_response_type", "response type not supported");
        }
    }

    // The JSON of a granted token; a refused grant is a 400 with the OAuth error.
    private String token(Map<String, String> parameters) throws RestResources.HttpError {
        if (!app.getAttribute("clientId").equals(parameters.get("client_id"))) {
            throw new RestResources.HttpError(400, "invalid_client_id", "client identifier invalid");
        }
        if (parameters.containsKey("client_secret") && !app.getAttribute("clientSecret").equals(parameters.get("client_secret"))) {
            throw new RestResources.HttpError(400, "invalid_client", "invalid client credentials");
        }
        String refreshToken = null;
        String scope = "api";
        switch (parameters.getOrDefault("grant_type", "")) {
            case "authorization_code":
                String[] code = codes.remove(parameters.getOrDefault("code", ""));
                if (code == null || !code[0].equals(parameters.get("redirect_uri"))) {
                    throw new RestResources.HttpError(400, "invalid_grant", "invalid authorization code");
                }
                if (code[1] != null && !code[1].equals(challenge(parameters.getOrDefault("code_verifier", "")))) {
                    throw new RestResources.HttpError(400, "invalid_grant", "invalid code verifier");
                }
                refreshToken = "5Aep" + UUID.randomUUID().toString().replace("-", "");
                refreshTokens.add(refreshToken);
                scope = code[2];
                break;
            case "password":
                if (!user.getAttribute("username").equalsIgnoreCase(parameters.get("username"))
                        || !(user.getAttribute("password") + user.getAttribute("securityToken")).equals(parameters.get("password"))) {
                    throw new RestResources.HttpError(400, "invalid_grant", "authentication failure");
                }
                break;
            case "refresh_token":
                if (!refreshTokens.contains(parameters.getOrDefault("refresh_token", ""))) {
                    throw new RestResources.HttpError(400, "invalid_grant", "expired access/authorization grant");
                }
                break;
            default:
                throw new RestResources.HttpError(400, "unsupported_grant_type", "grant type not supported");
        }
        String issuedAt = String.valueOf(System.currentTimeMillis());
        String id = instanceUrl() + "/id/" + org.getAttribute("id") + "/" + user.getAttribute("id");
        return "{\"access_token\":\"" + newToken() + "\"," + (refreshToken == null ? "" : "\"refresh_token\":\"" + refreshToken + "\",")
                + "\"signature\":\"" + sign(id + issuedAt) + "\",\"scope\":\"" + scope + "\",\"instance_url\":\"" + instanceUrl()
                + "\",\"id\":\"" + id + "\",\"token_type\":\"Bearer\",\"issued_at\":\"" + issuedAt + "\"}";
    }

    // The PKCE challenge of a verifier: SHA-256, Base64url without padding.
    private static String challenge(String verifier) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(digest(verifier.getBytes(StandardCharsets.US_ASCII)));
    }

    // What the token's id and time are signed with, keyed by the app's secret.
    private String sign(String text) {
        // A plain SHA-256 of the secret followed by the text, unlike Salesforce, which signs id
        // and issued_at with HMAC-SHA256 keyed by the secret; a client that checks the signature
        // finds no match.
        return Base64.getEncoder().encodeToString(digest((app.getAttribute("clientSecret") + text).getBytes(StandardCharsets.UTF_8)));
    }

    private static byte[] digest(byte[] bytes) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(bytes);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // An access token, which is a session of the org like the sessions of login.
    private String newToken() {
        String token = org.getAttribute("id") + "!" + UUID.randomUUID().toString().replace("-", "");
        sessions.add(token);
        return token;
    }

    private String instanceUrl() {
        // Plain http on the loopback address, where Salesforce's instance URLs are https.
        return "http://127.0.0.1:" + port.getAsInt();
    }

    static Map<String, String> form(String text) {
        Map<String, String> values = new HashMap<>();
        for (String pair : text == null ? new String[0] : text.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                values.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
