package CyroLor;

/**
 * The events a server component passes on: the request and its headers as they come, then the
 * status and parameters it logs. An array argument carries the listener's answer back.
 */
interface ServerListener {
    /**
     * Called for each header of a request before the request itself arrives.
     */
    void onHeader(String name, String value);

    void onRequest(String method, String url, String version, String body);

    void onRequestBytes(String method, String url, String version, byte[] body);

    void onStatus(int code, String text);

    /**
     * accept is an array, so the listener can write its answer into it.
     */
    void onParams(String method, String[] params, String version, boolean[] accept);
}
