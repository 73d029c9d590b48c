/*
 * Session reports to it through SessionCallback, and the shown session raises two of these events:
 * onProperty for a switch changed outside initialization, and onTrace from quote.
 */
package CyroLor;

/**
 * The events of a database session.
 */
public interface SessionListener {
    void onError(String operation, String message, int code, String sqlState);

    void onNotice(String operation, String message, String sqlState);

    void onDisconnect();

    void onWarning(String operation, String message, int code, String sqlState);

    void onStatus(int code, String text);

    /** A session setting changed: its name and new value. */
    void onProperty(String name, String value);

    void onRequest(String data, String operation, String first, String second);

    void onInfo(String operation, String message, String sqlState);

    /**
     * From quote: the operation "quote", the raw expression, then its quoted literal, sent only
     * while logging is enabled.
     */
    void onTrace(String operation, String message, String detail);

    void onOutput(String text);

    void onResponse(String data, String operation, String first, String second);

    void onColumn(int index, String name, int type, String typeName, String table, String schema, String label, int size);
}
