// The OAuth endpoints of the Salesforce stand-in under /services/oauth2/ for the connected app of the data file. authorize
// approves at once as the data file's user, since no one is there to log in, and calls back with a code or, for
// response_type=token, with the access token itself.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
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
    private final Set<String> sessions;
    private final IntSupplier port;
    // The codes that authorize gave and no token request has used: code -> redirect_uri, code_challenge.
    private final Map<String, String[]> codes = new ConcurrentHashMap<>();

    OAuthServer(Element org, Set<String> sessions, IntSupplier port) {
        this.org = org;
        this.app = (Element) org.getElementsByTagName("connectedApp").item(0);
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
                codes.put(code, new String[] {callback, parameters.get("code_challenge")});
                return callback + "?code=" + encode(code) + state;
            case "token":
                return callback + "#access_token=" + encode(newToken()) + "&instance_url=" + encode(instanceUrl()) + "&token_type=Bearer" + state;
            default:
                throw new RestResources.HttpError(400, "unsupported_response_type", "response type not supported");
        }
    }

    // An access token, which is a session of the org like the sessions of login.
    private String newToken() {
        String token = org.getAttribute("id") + "!" + UUID.randomUUID().toString().replace("-", "");
        sessions.add(token);
        return token;
    }

    private String instanceUrl() {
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
