/*
 * Server component registered as "AS4Server" that keeps response and request settings as named
 * properties. It forwards request, header, status and parameter events to the service object when
 * that object implements ServerListener. property() answers a query with the field's string form;
 * otherwise it stores the given value and returns "". Unknown names go to the superclass.
 */
package CyroLor;

public class ServerResponseHandler extends ServerComponent {

    private boolean usePrintWriter = true;
    private String responseToFile = "";
    private boolean responseToString = false;
    private String responseHeaders = "";
    private String responseBody = "";
    private String requestFile = "";
    private boolean updateOriginalSoapMessage = false;
    private boolean flag = false;
    private int responseCode = 0;

    /**
     * Stays null when the service is not a ServerListener, and every callback checks for that, so
     * events are then dropped.
     */
    private ServerListener listener = null;

    public ServerResponseHandler(Object service, Object contextRes) {
        super("AS4Server", service, contextRes);
        if (service instanceof ServerListener) {
            this.listener = (ServerListener) service;
        }

    }

    @Override
    protected String property(SettingRequest setting) throws ComponentException {
        // Each branch follows the same pattern: a query returns the current value as text, such as
        // "true", and a set stores it and falls through to return "".
        if (setting.isNamed("UsePrintWriter")) {
            if (setting.isQuery()) {
                return "" + this.usePrintWriter;
            }
            this.usePrintWriter = setting.getBooleanValue();
        } else if (setting.isNamed("responseToFile")) {
            if (setting.isQuery()) {
                return "" + this.responseToFile;
            }
            this.responseToFile = setting.getValue();
        } else if (setting.isNamed("responseToString")) {
            if (setting.isQuery()) {
                return "" + this.responseToString;
            }
            this.responseToString = setting.getBooleanValue();
            // Turning responseToString on also sets response mode 2; turning it off leaves the
            // mode as it was.
            if (this.responseToString) {
                setResponseMode(2);
            }
        } else if (setting.isNamed("responseHeaders")) {
            if (setting.isQuery()) {
                return "" + this.responseHeaders;
            }
            this.responseHeaders = setting.getValue();
        } else if (setting.isNamed("responseBody")) {
            if (setting.isQuery()) {
                return "" + this.responseBody;
            }
            this.responseBody = setting.getValue();
        } else if (setting.isNamed("RequestFile")) {
            if (setting.isQuery()) {
                return "" + this.requestFile;
            }
            this.requestFile = setting.getValue();
        } else if (setting.isNamed("updateOriginalSoapMessage")) {
            if (setting.isQuery()) {
                return "" + this.updateOriginalSoapMessage;
            }
            this.updateOriginalSoapMessage = setting.getBooleanValue();
        } else if (setting.isNamed("responseCode")) {
            if (setting.isQuery()) {
                return "" + this.responseCode;
            }
            this.responseCode = setting.getIntValue();
        } else {
            // Names not handled here are passed to the base component.
            return super.property(setting);
        }
        return "";
    }

    @Override
    protected void resetState() {
        // The base state is reset first, then the inherited request and response text are cleared
        // to empty strings.
        super.resetState();
        requestText = "";
        responseText = "";
    }

    @Override
    public void addHeader(String key, String value) {
        // The base class records the header before the listener sees it.
        super.addHeader(key, value);

        if (listener != null) {
            listener.onHeader(key, value);
        }
    }

    @Override
    public void handleRequest(String method, String url, String version, String body) {
        // The listener sees the request before the base class processes it.
        if (listener != null) {
            listener.onRequest(method, url, version, body);
        }
        super.handleRequest(method, url, version, body);
    }

    @Override
    public void handleRequestBytes(String method, String url, String version, byte[] body) {
        if (listener != null) {
            listener.onRequestBytes(method, url, version, body);
        }
        super.handleRequestBytes(method, url, version, body);
    }

    @Override
    public void logStatus(int code, String text) {
        // Status goes only to the listener; the base logStatus is not called.
        if (listener != null) {
            listener.onStatus(code, text);
        }
    }

    @Override
    public void logParams(String method, String[] params, String version, boolean[] accept) {
        if (listener != null) {
            listener.onParams(method, params, version, accept);
        }
    }

    public void setHost(String host) {
        updateHost(host);
    }

}
