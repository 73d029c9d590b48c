/*
 * Drives one HTTP exchange for an HttpRequest: writeBody or writeBytes stores the payload, then
 * execute calls exchange, which opens the connection through the request, sends, reads status and
 * headers, may recurse to follow a redirect, reads the body and reports each step to the optional
 * callback. The body, the current connection and the header map live on the instance and are
 * shared by every retry and redirect hop, so a header from an earlier hop stays in the map unless
 * a later hop puts the same name. close clears the connection and announces the disconnect.
 */
package CyroLor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Pattern;
import org.w3c.dom.NodeList;

/**
 * Sends an HttpRequest and tells a SoapCallback each step of the exchange: connection, status,
 * headers and cookies, redirects (followed unless the callback refuses), the body as it is read
 * (data type 1), the whole body and its parts, and an error status. An error status throws a
 * ServiceError with the SOAP fault's text when throwOnFailure is set.
 */
public class HttpSender {
    private final HttpRequest request;
    private final boolean throwOnFailure;
    private SoapCallback listener;
    /**
     * Set before execute and resent on each retry and each redirect hop.
     */
    private byte[] body;
    /**
     * Non-null only while a try is open; close tests it, so onDisconnected fires once per opened
     * connection.
     */
    private HttpURLConnection connection;
    /**
     * Keys ignore case, so Content-Type is found as content-type; for a header with several values
     * the last one put is kept.
     */
    private final Map<String, String> responseHeaders = new java.util.TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

    public HttpSender(HttpRequest request, boolean throwOnFailure) {
        this.request = request;
        this.throwOnFailure = throwOnFailure;
    }

    public void setListener(SoapCallback listener) {
        this.listener = listener;
    }

    public void writeBody(String text) {
        // Encoded as UTF-8, while the log gets the text itself.
        body = text.getBytes(StandardCharsets.UTF_8);
        request.log("Request to " + request.getUrl(), text);
    }

    // The headers of the last response, by name in any case.
    public Map<String, String> getResponseHeaders() {
        return responseHeaders;
    }

    public void writeBytes(byte[] data) {
        body = data;
        // Only the length is logged, as binary would not read as text.
        request.log("Request to " + request.getUrl(), "(" + data.length + " bytes)");
    }

    // Returns the response body. A retry-safe request is sent once more when the first try fails on the way.
    public byte[] execute() throws SfException {
        // The loop ends by return or throw: a first IOException on a retry-safe request goes round
        // once more; a second one, or any on a request not retry-safe, throws.
        for (int attempt = 1; ; attempt++) {
            try {
                // Only IOException is caught here; anything else exchange throws, such as the
                // error for a failing status, leaves on the first try.
                return exchange();
            } catch (IOException e) {
                if (connection != null) {
                    // The old socket is dropped before close clears the field, so the next try
                    // opens a new connection.
                    connection.disconnect();
                }
                close();
                if (attempt == 2 || !request.isRetrySafe()) {
                    SfException error = new SfException("HttpSender", "Could not reach " + request.getUrl() + ": " + e);
                    error.initCause(e);
                    throw error;
                }
            }
        }
    }

    public void close() {
        if (connection != null) {
            connection = null;
            fire(l -> l.onDisconnected(0, "Disconnected"));
        }
    }

    private byte[] exchange() throws IOException, SfException {
        String url = request.getUrl();
        fire(l -> l.onConnectionStatus("Connecting", 0, url));
        connection = request.open();
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
        }
        // getResponseCode sends the request and waits for the status, so the body must be written
        // before it.
        int status = connection.getResponseCode();
        String reason = connection.getResponseMessage();
        fire(l -> l.onConnected(0, "Connected to " + url));
        fire(l -> l.onStatusLine("HTTP/1.1", status, reason));
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
            // HttpURLConnection lists the status line under a null key; it is skipped, as
            // onStatusLine has reported it.
            for (String value : header.getKey() == null ? List.<String>of() : header.getValue()) {
                responseHeaders.put(header.getKey(), value);
                fire(l -> l.onHeader(header.getKey(), value));
                for (HttpCookie cookie : header.getKey().equalsIgnoreCase("Set-Cookie") ? HttpCookie.parse(value) : List.<HttpCookie>of()) {
                    // HttpCookie gives -1 for a cookie with no max-age, which yields an empty
                    // expiry; Max-Age=3600 yields an instant one hour from now.
                    String expires = cookie.getMaxAge() < 0 ? "" : Instant.now().plusSeconds(cookie.getMaxAge()).toString();
                    fire(l -> l.onCookie(cookie.getName(), cookie.getValue(), expires, cookie.getDomain(), cookie.getPath(), cookie.getSecure()));
                }
            }
        }
        String location = connection.getHeaderField("Location");
        // A 3xx without Location is not followed; its body is read as the response.
        if (status / 100 == 3 && location != null) {
            // A one-element array lets the callback refuse the redirect by setting accept[0] to
            // false.
            boolean[] accept = { true };
            fire(l -> l.onRedirect(location, accept));
            URL from = new URL(url);
            // Location is resolved against the current URL, so a relative /path keeps the host and
            // scheme.
            URL target = new URL(from, location);
            // Same host is required, and the same scheme or https: http to https is followed,
            // https to http is not.
            boolean sameOrigin = target.getHost().equalsIgnoreCase(from.getHost())
                    && (target.getProtocol().equalsIgnoreCase(from.getProtocol()) || target.getProtocol().equalsIgnoreCase("https"));
            if (accept[0] && sameOrigin) {
                // The request's URL changes for good, so a later retry, the logs and getUrl use
                // the target.
                request.setUrl(target.toString());
                close();
                // Each hop is a fresh exchange with its own connecting, status and header events
                // and the same body.
                return exchange();
            }
        }
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        fire(l -> l.onTransferStart(1));
        // A status of 400 or more reads the error stream, which can be null; the null check in the
        // loop then leaves the body empty.
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            byte[] buffer = new byte[8192];
            for (int n; in != null && (n = in.read(buffer)) > 0; ) {
                int length = n;
                // n is copied because the lambda needs an effectively final value; the buffer is
                // reused by the next read, so a listener must copy what it keeps.
                fire(l -> l.onData(1, buffer, 0, length));
                all.write(buffer, 0, n);
            }
        }
        fire(l -> l.onTransferEnd(1));
        byte[] response = all.toByteArray();
        String text = new String(response, StandardCharsets.UTF_8);
        request.log("Response " + status + " from " + url, text);
        // SOAPAction is the namespace and the operation: urn:enterprise.soap.sforce.com/query.
        String action = request.getHeader("SOAPAction") == null ? "" : request.getHeader("SOAPAction");
        // For urn:enterprise.soap.sforce.com/query the operation is query and the namespace the
        // part before the last slash; with no slash the whole action is the operation and the
        // namespace is empty.
        fire(l -> l.onResponseBytes(response, url, action.substring(action.lastIndexOf('/') + 1), action.substring(0, Math.max(0, action.lastIndexOf('/'))), new boolean[] { true }));
        for (String part : parts(connection.getContentType(), text)) {
            fire(l -> l.addResponsePart(part));
        }
        // onError fires whether or not throwOnFailure is set; without it the error body is
        // returned like any other.
        if (status >= 400) {
            String message = errorText(status, reason, response);
            fire(l -> l.onError(status, message));
            if (throwOnFailure) {
                throw new ServiceError(message, text);
            }
        }
        return response;
    }

    private void fire(Consumer<SoapCallback> event) {
        // With no listener every event is dropped.
        if (listener != null) {
            event.accept(listener);
        }
    }

    // The parts of a multipart body, or the whole body as one part.
    private static List<String> parts(String contentType, String text) {
        // The index from the lower-cased copy is used on the original, as both have the same
        // length; 9 below is the length of boundary=.
        int at = contentType == null ? -1 : contentType.toLowerCase().indexOf("boundary=");
        if (at < 0 || !contentType.toLowerCase().startsWith("multipart/")) {
            return List.of(text);
        }
        // For boundary="abc"; type=x the marker is --abc.
        String boundary = "--" + contentType.substring(at + 9).split(";")[0].replace("\"", "").trim();
        List<String> parts = new ArrayList<String>();
        String[] pieces = text.split(Pattern.quote(boundary));
        for (int i = 1; i < pieces.length; i++) {
            // Piece 0, the preamble, is skipped by the loop's start, and a piece starting with --
            // is what follows the closing marker --abc--.
            if (!pieces[i].startsWith("--")) {
                parts.add(pieces[i].trim());
            }
        }
        return parts;
    }

    // The faultstring of a SOAP fault, the exceptionCode and exceptionMessage of a Bulk API error, the code and
    // message of a JSON error (REST or OAuth), or else the status line.
    private static String errorText(int status, String reason, byte[] body) {
        String text = new String(body, StandardCharsets.UTF_8).trim();
        try {
            // JSON is tried first; a JSON body with neither code nor message falls back to the
            // status line.
            if (text.startsWith("{") || text.startsWith("[")) {
                String json = jsonErrorText(text);
                return json != null ? json : "HTTP " + status + " " + reason;
            }
            // Parsing fails with SfException on text that is not XML, including an empty body,
            // which the catch turns into the status line.
            org.w3c.dom.Element root = HttpCall.root(text);
            NodeList faults = root.getElementsByTagNameNS("*", "faultstring");
            if (faults.getLength() > 0) {
                return faults.item(0).getTextContent();
            }
            NodeList codes = root.getElementsByTagNameNS("*", "exceptionCode");
            NodeList messages = root.getElementsByTagNameNS("*", "exceptionMessage");
            if (codes.getLength() > 0 && messages.getLength() > 0) {
                return codes.item(0).getTextContent() + ": " + messages.item(0).getTextContent();
            }
        } catch (SfException notXml) {
            // Neither JSON nor XML: the status line says what went wrong.
        }
        return "HTTP " + status + " " + reason;
    }

    // "code: message" of a REST error (errorCode, message) or of an OAuth one (error, error_description).
    private static String jsonErrorText(String text) throws SfException {
        RecordMap values = JsonReader.record(text);
        // errorCode is taken over error when both are present, and message over error_description.
        String code = values.count("errorCode") > 0 ? values.get("errorCode") : values.get("error");
        String message = values.count("message") > 0 ? values.get("message") : values.get("error_description");
        // {"error":"invalid_grant","error_description":"expired"} gives invalid_grant: expired;
        // with one of them only, that one; with neither, null.
        return code == null ? message : message == null ? code : code + ": " + message;
    }
}
