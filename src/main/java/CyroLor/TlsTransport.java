package CyroLor;

/**
 * A TLS channel as its owner drives it: bytes from the network come in through receiveRecord,
 * plain data to send through receiveApplicationData.
 */
interface TlsTransport {
    void startHandshake();

    /**
     * Reads buffer[offset, offset + length); a failure surfaces as TlsException.
     */
    void receiveRecord(byte[] buffer, int offset, int length) throws TlsException;

    void receiveApplicationData(byte[] buffer, int offset, int length) throws TlsException;

    void setListener(ChannelListener listener);

    void close();
}
