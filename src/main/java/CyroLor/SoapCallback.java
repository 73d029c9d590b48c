package CyroLor;

/**
 * The events of one HTTP exchange, in the order HttpSender gives them. Data of type 1 is the
 * response body.
 */
public interface SoapCallback {
    void onConnectionStatus(String event, int code, String description);

    void onConnected(int code, String description);

    void onStatusLine(String version, int code, String description);

    void onHeader(String name, String value);

    void onCookie(String name, String value, String expires, String domain, String path, boolean secure);

    // Setting accept[0] to false keeps the redirect response instead of following it.
    void onRedirect(String location, boolean[] accept);

    void onTransferStart(int direction);

    /**
     * Only the bytes from offset up to offset + length belong to this event; the rest of the array
     * is not part of it.
     */
    void onData(int type, byte[] bytes, int offset, int length);

    void onTransferEnd(int direction);

    /**
     * isComplete is written by the receiver, in the way accept is for onRedirect.
     */
    void onResponseBytes(byte[] bytes, String endpoint, String operation, String targetNamespace, boolean[] isComplete);

    void addResponsePart(String value);

    void onError(int code, String message);

    void onDisconnected(int code, String description);
}
