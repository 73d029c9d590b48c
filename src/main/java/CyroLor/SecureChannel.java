/*
 * Server-side TLS channel that steps a TlsEngine through a fixed handshake state sequence.
 * startHandshake moves from idle to waiting for the client hello, and the next two records
 * received advance through server hello to done. While idle, data passes unchanged: outgoing
 * application data goes to config.send and incoming records go to the listener. Once done,
 * outgoing data is written as records by the engine and incoming records are processed by it.
 * setListener must be called before records arrive or handshake data is reported.
 */
package CyroLor;

final class SecureChannel
    implements TlsTransport, TlsCallbacks
{

    public SecureChannel(String connectionName, TunnelConfig config)
    {
        serverName = connectionName;
        engine = new TlsEngine(this, this);
        engine.setClientMode(false);
        // Certificate info holds an Integer in slot 0 and strings in slots 1 to 3, passed in that
        // order to setCertificate.
        if (config.getCertificateInfo() != null)
            engine.setCertificate(((Integer)config.getCertificateInfo()[0]).intValue(), (String)config.getCertificateInfo()[1], (String)config.getCertificateInfo()[2], (String)config.getCertificateInfo()[3]);
        
        engine.setCipherSuites(config.getCipherSuites());
        engine.setProtocols(config.getProtocols());
        engine.setNeedClientAuth(false);
        this.config = config;
        state = HandshakeState.IDLE_STATE;
    }

    @Override
    public void startHandshake()
    {
        engine.beginHandshake();
        state = HandshakeState.WAIT_CLIENT_HELLO_STATE;
    }

    @Override
    public void receiveApplicationData(byte buffer[], int offset, int length)
        throws TlsException
    {
        // In the intermediate handshake states the data is not sent, though the monitor, if set,
        // still sees it.
        if (state == HandshakeState.HAND_SHAKE_DONE_STAGE)
            engine.writeRecord(buffer, offset, length, 1);
        else
        if (state == HandshakeState.IDLE_STATE)
            config.send(serverName, buffer, offset, length);
        if (config.monitor != null)
            config.monitor.onData(serverName, buffer, offset, length);
    }

    @Override
    public void receiveRecord(byte buffer[], int offset, int length)
        throws TlsException
    {
        // Each receiving state is set before processRecord, so callbacks during processing see it;
        // the next state is set only if processing returns without throwing.
        if (state == HandshakeState.WAIT_CLIENT_HELLO_STATE)
        {
            state = HandshakeState.RECV_CLIENT_HELLO_STATE;
            engine.processRecord(buffer, offset, length);
            state = HandshakeState.SENT_SERVER_HELLO_STATE;
        } else
        if (state == HandshakeState.SENT_SERVER_HELLO_STATE)
        {
            state = HandshakeState.RECV_KEY_CHANGE_STATE;
            engine.processRecord(buffer, offset, length);
            state = HandshakeState.HAND_SHAKE_DONE_STAGE;
        } else
        if (state == HandshakeState.HAND_SHAKE_DONE_STAGE)
            engine.processRecord(buffer, offset, length);
        else
        if (state == HandshakeState.IDLE_STATE)
            listener.onReceive(buffer, offset, length);
    }

    @Override
    public void setListener(ChannelListener listener)
    {
        this.listener = listener;
    }

    /**
     * Handshake data reported by the engine is handed to the listener unchanged.
     */
    @Override
    public void receiveHandshake(byte buffer[], int offset, int length)
    {
        listener.onReceive(buffer, offset, length);
    }

    @Override
    public void reportAlert(int code, String message)
    {
        config.onAlert(serverName, code, message);
    }

    @Override
    public void checkClientTrusted(byte certificate[], String name, String type, String detail, boolean trusted[])
    {
        trusted[0] = true;
    }

    @Override
    public void close()
    {
    }

    /**
     * Checked failures from config.send are rethrown as RuntimeException, since this method
     * declares none.
     */
    @Override
    public void sendApplicationData(byte buffer[], int offset, int length)
    {
        try
        {
            config.send(serverName, buffer, offset, length);
        }
        catch (Exception exception)
        {
            throw new RuntimeException(exception);
        }
    }

    @Override
    public void flush()
    {
    }

    @Override
    public void checkServerTrusted(byte certificate[], String name, String type, String detail, boolean trusted[])
    {
    }

    /**
     * The host name is passed to config together with this channel's name.
     */
    @Override
    public void setHostName(String hostName)
    {
        config.onHostName(serverName, hostName);
    }
    
    private final String serverName;
    private final TlsEngine engine;
    private final TunnelConfig config;
    private HandshakeState state = HandshakeState.IDLE_STATE;
    private ChannelListener listener;
}
