package CyroLor;

/**
 * What a TlsEngine calls back: records to send go to sendApplicationData, decrypted data to
 * receiveHandshake. A trust check answers through trusted[0].
 */
interface TlsCallbacks {
    void sendApplicationData(byte[] buffer, int offset, int length);

    void receiveHandshake(byte[] buffer, int offset, int length);

    /**
     * Called after each record handed to sendApplicationData.
     */
    void flush();

    void reportAlert(int level, String message);

    /**
     * Setting trusted[0] to true accepts the certificate. Left false, it is refused.
     */
    void checkClientTrusted(byte[] certificate, String subject, String authType, String issuer, boolean[] trusted);

    void checkServerTrusted(byte[] certificate, String subject, String authType, String issuer, boolean[] trusted);

    /** The server name the client asked for (SNI). */
    void setHostName(String hostName);
}
