package CyroLor;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * One HTTP request: URL, method, headers and body, sent through the connection's proxy with its
 * Timeout (seconds; 0 waits without end). HttpSender sends it and reports the exchange.
 */
public class HttpRequest implements SessionConfig {
    private final RecordMap settings;
    private final Proxy proxy;
    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    private final Collection<String> sensitiveHeaders = new ArrayList<String>();
    private final Collection<String> sensitiveFields = new ArrayList<String>();
    private String url;
    /**
     * Replaced on each send by the method passed to it.
     */
    private String method = "POST";
    private String contentType;
    private String mimeType;
    private String body;
    private byte[] bytes;
    private MessageLogger logger;
    private boolean retrySafe;
    private boolean logged;

    public HttpRequest(RecordMap settings, Proxy proxy) {
        this.settings = settings;
        this.proxy = proxy;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    String getUrl() {
        return url;
    }

    // The type of the body that is sent.
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    // The type of the response that is asked for (Accept).
    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    @Override
    public void setHeader(String name, String value) {
        // A name set again replaces its value and keeps its first place.
        headers.put(name, value);
    }

    // A header line such as "Auth: token".
    public void addHeader(String line) {
        // The line must hold a colon, or substring throws; only the first colon splits, so "X:
        // a:b" gives the value "a:b".
        int colon = line.indexOf(':');
        setHeader(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
    }

    String getHeader(String name) {
        return headers.get(name);
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setLogger(MessageLogger logger) {
        this.logger = logger;
    }

    @Override
    public void setRetrySafe(boolean retrySafe) {
        this.retrySafe = retrySafe;
    }

    boolean isRetrySafe() {
        return retrySafe;
    }

    @Override
    public void setEnabled(boolean logged) {
        this.logged = logged;
    }

    @Override
    public Collection<String> sensitiveHeaders() {
        return sensitiveHeaders;
    }

    @Override
    public Collection<String> sensitiveFields() {
        return sensitiveFields;
    }

    // Sends the body with the method (GET, POST...) and returns the response text.
    public String send(String method) throws SfException {
        // Always decoded as UTF-8, whatever charset the response names.
        return new String(sendForBytes(method), StandardCharsets.UTF_8);
    }

    // The same, for a response that is not text, such as the body of a file.
    public byte[] sendForBytes(String method) throws SfException {
        // ROOT locale, so "patch" becomes "PATCH" under any default locale.
        this.method = method.toUpperCase(Locale.ROOT);
        HttpSender sender = new HttpSender(this, true);
        try {
            // A byte body wins when both a byte body and a text body are set.
            if (bytes != null) {
                sender.writeBytes(bytes);
            } else if (body != null) {
                sender.writeBody(body);
            }
            byte[] response = sender.execute();
            // Reached only on success: after a failed send, the headers are still those of the
            // send before.
            responseHeaders = sender.getResponseHeaders();
            return response;
        } finally {
            sender.close();
        }
    }

    HttpURLConnection open() throws IOException {
        // HttpURLConnection has no PATCH: it goes as a POST that names it, as Salesforce's REST API takes it.
        boolean patch = method.equals("PATCH");
        HttpURLConnection http = (HttpURLConnection) new URL(patch ? url + (url.contains("?") ? "&" : "?") + "_HttpMethod=PATCH" : url).openConnection(proxy);
        // Seconds to milliseconds, 60 when unset: 30 gives 30000, and 0 waits without end. Values
        // above 2147483 overflow int.
        int timeout = SettingsUtil.toInt(settings.get("timeout"), 60) * 1000;
        http.setConnectTimeout(timeout);
        http.setReadTimeout(timeout);
        http.setRequestMethod(patch ? "POST" : method);
        // Redirects are left to HttpSender, which reports them and follows only some.
        http.setInstanceFollowRedirects(false);
        if (contentType != null) {
            http.setRequestProperty("Content-Type", contentType);
        }
        if (mimeType != null) {
            http.setRequestProperty("Accept", mimeType);
        }
        // Set after Content-Type and Accept, so a header of the same name set here replaces them.
        for (Map.Entry<String, String> header : headers.entrySet()) {
            http.setRequestProperty(header.getKey(), header.getValue());
        }
        return http;
    }

    // Writes a line to the logger when logging is on, with the values of sensitive headers and fields masked.
    void log(String label, String text) {
        if (logger == null || !logged) {
            return;
        }
        for (String name : sensitiveHeaders) {
            // Matched per line: "Authorization: Bearer x" becomes "Authorization: ****". Names are
            // quoted, so regex characters in them match literally.
            text = Pattern.compile("(?im)^(" + Pattern.quote(name) + ":).*$").matcher(text).replaceAll("$1 ****");
        }
        for (String name : sensitiveFields) {
            String quoted = Pattern.quote(name);
            // XML with any prefix: "<sf:password>secret" becomes "<sf:password>****".
            text = Pattern.compile("(?i)(<(?:\\w+:)?" + quoted + ">)[^<]*").matcher(text).replaceAll("$1****");
            // JSON: "password": "x" becomes "password": "****".
            text = Pattern.compile("(?i)(\"" + quoted + "\"\\s*:\\s*\")[^\"]*").matcher(text).replaceAll("$1****");
        }
        logger.log(3, "HTTP", label + " " + text);
    }

    private Map<String, String> responseHeaders;

    // A header of the response to the last send, such as Sforce-Locator; null when it has none.
    public String getResponseHeader(String name) {
        // null before the first successful send.
        return responseHeaders == null ? null : responseHeaders.get(name);
    }

    // A binary body, such as the zip file of a ZIP_XML or ZIP_CSV batch; it replaces a text body.
    public void setBody(byte[] body) {
        // The text body stays set but is not sent while this one is.
        this.bytes = body;
    }
}
