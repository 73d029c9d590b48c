package CyroLor;

/**
 * What a SecureChannel needs from its tunnel: the server certificate and TLS settings, the way
 * to send bytes on a connection, and where to report alerts and the requested host name.
 */
abstract class TunnelConfig {
    /** Sees the plain data sent; may be null. */
    TunnelMonitor monitor;

    /**
     * Kept as given, not copied; getCertificateInfo returns this same array.
     */
    private final Object[] certificateInfo;
    private final String cipherSuites;
    private final String protocols;

    /**
     * @param certificateInfo {store type (Integer), store file, password, alias} as
     *        TlsEngine.setCertificate takes them, or null for none
     * @param cipherSuites comma-separated; empty for the JDK's defaults
     * @param protocols comma-separated; empty for the JDK's defaults
     */
    TunnelConfig(Object[] certificateInfo, String cipherSuites, String protocols) {
        this.certificateInfo = certificateInfo;
        this.cipherSuites = cipherSuites;
        this.protocols = protocols;
    }

    Object[] getCertificateInfo() {
        return certificateInfo;
    }

    String getCipherSuites() {
        return cipherSuites;
    }

    String getProtocols() {
        return protocols;
    }

    /**
     * Sends buffer[offset, offset + length) on the named connection; a failure surfaces as
     * TlsException.
     */
    abstract void send(String connection, byte[] buffer, int offset, int length) throws TlsException;

    abstract void onAlert(String connection, int level, String message);

    abstract void onHostName(String connection, String hostName);
}
