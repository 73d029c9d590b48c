package CyroLor;

import java.nio.charset.StandardCharsets;

/**
 * Base of the server components: a settings table reached through config, and the request being
 * handled. Each request starts a new exchange (resetState); requestText holds it as received.
 */
abstract class ServerComponent {
    /**
     * The error code every unknown or read-only setting raises, here and in
     * SettingRequest.getIntValue.
     */
    static final int BAD_SETTING = 1;

    protected String requestText = "";
    protected String responseText = "";

    private final String name;
    private final StringBuilder headers = new StringBuilder();
    private int responseMode;
    private String host = "";

    // service and ctx are the subclass's to use; the base keeps only its name.
    ServerComponent(String name, Object service, Object ctx) {
        this.name = name;
    }

    /** Reads ("Name") or writes ("Name=Value") one setting; a write returns "". */
    public String config(String setting) throws ComponentException {
        // The text is parsed once; a subclass's property can answer its own settings and pass the
        // rest on to this one.
        return property(new SettingRequest(setting));
    }

    /** The settings of the base, all read-only: Host, ResponseMode, RequestText and ResponseText. */
    protected String property(SettingRequest setting) throws ComponentException {
        // The base has only reads, so any "Name=Value" ends in the exception below, even for a
        // known name.
        if (setting.isQuery()) {
            if (setting.isNamed("Host")) {
                return host;
            } else if (setting.isNamed("ResponseMode")) {
                return "" + responseMode;
            } else if (setting.isNamed("RequestText")) {
                return requestText;
            } else if (setting.isNamed("ResponseText")) {
                return responseText;
            }
        }
        // Reached both for a name the base does not know and for a write to one of its read-only
        // settings.
        throw new ComponentException(BAD_SETTING, "Unknown or read-only setting of " + name + ": " + setting.getName());
    }

    protected void resetState() {
        headers.setLength(0);
    }

    /** A header of the request that is coming in. */
    public void addHeader(String key, String value) {
        // Headers pile up in arrival order until the next request is recorded; each line ends in
        // CRLF.
        headers.append(key).append(": ").append(value).append("\r\n");
    }

    public void handleRequest(String method, String url, String version, String body) {
        record(method + " " + url + " " + version, body);
    }

    public void handleRequestBytes(String method, String url, String version, byte[] body) {
        // The bytes are read as UTF-8, so a body in another encoding comes out garbled here.
        record(method + " " + url + " " + version, new String(body, StandardCharsets.UTF_8));
    }

    private void record(String requestLine, String body) {
        // The head has to be built before resetState, which empties the headers that it quotes.
        String head = requestLine + "\r\n" + headers + "\r\n";
        resetState();
        // Request line, headers, a blank line, then the body. For example, "GET /x HTTP/1.1\r\nA:
        // b\r\n\r\n" and then the body.
        requestText = head + body;
    }

    public abstract void logStatus(int code, String text);

    public abstract void logParams(String method, String[] params, String version, boolean[] accept);

    /** How the response goes out, as the subclass's settings choose it. */
    protected void setResponseMode(int mode) {
        responseMode = mode;
    }

    protected void updateHost(String host) {
        this.host = host;
    }
}
