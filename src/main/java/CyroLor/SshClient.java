package CyroLor;

public class SshClient implements SshEventListener {

    private SshSession session = null;
    private SshListener listener = null;

    /**
    * Constructs a new <code>SshClient</code>.
    */
    public SshClient() {
        this(null);
    }

    /**
    * Constructs a new <code>SshClient</code>.
    * 
    * @param listener a listener to receive SSH callbacks.
    */
    public SshClient(SshListener listener) {
        this(listener, null);
    }

    /**
    * Constructs a new <code>SshClient</code>.
    * 
    * @param listener a listener to receive SSH callbacks.
    * @param listenerContext an optional context to pass to the session; this client is used when null.
    */
    public SshClient(SshListener listener, Object listenerContext) {
        this.listener = listener;

        try {
            // When no listener context is given, the client itself is the event target, so the
            // session's callbacks come back here.
            this.session = new SshSession(this, (listenerContext == null ? this : listenerContext));
            // The configuring flag is set around the setup calls; a setting that fails fails the
            // construction.
            this.session.configuring = true;
            this.session.setKeepAlive(false);
            this.session.setAuthMethod(0);
            this.session.setSshVersion(2);

            this.session.setCompressionAlgorithms("none,zlib");
            this.session.setEncryptionAlgorithms("aes256-ctr,aes192-ctr,aes128-ctr,3des-ctr,aes256-gcm@openssh.com,"
                    + "aes128-gcm@openssh.com,chacha20-poly1305@openssh.com");

            this.session.setKeyExchangeAlgorithms("");
            this.session.setUser("");
            this.session.setPort(22);
            this.session.setHost("");
            this.session.setTimeout(60);

        } catch (ComponentException ex) {
            // Configuration errors are passed on to the caller as an unchecked exception.
            throw new WrappedException(ex);
        }

        // Reached only when the session was created and configured.
        this.session.configuring = false;

    }

    /**
    * Runs the specified command in this SSH session.
    *
    * @param command the command to run in this SSH session.
    *
    * @return the output of the command.
    */
    public String runCommand(String command) {
        try {
            return this.session.execute(command);

        } catch (ComponentException ex) {
            // The checked ComponentException is wrapped, so callers get an unchecked exception.
            throw new WrappedException(ex);
        }

    }

    @Override
    public void onMessage(int code, String message) {
        // Every callback is passed on to the listener only when one was given; without a listener,
        // events are dropped.
        if (this.listener != null) {
            this.listener.onMessage(code, message);
        }

    }

    @Override
    public void onDebug(int code, String message) {
        if (this.listener != null) {
            this.listener.onDebug(code, message);
        }

    }

    @Override
    public void onWarning(int code, String text) {
        if (this.listener != null) {
            this.listener.onWarning(code, text);
        }

    }

    @Override
    public void onError(int code, String text, String exception) {
        if (this.listener != null) {
            this.listener.onError(code, text, exception);
        }

    }

    @Override
    public void onBanner(String[] lines) {
        if (this.listener != null) {
            this.listener.onBanner(lines);
        }

    }

    @Override
    public void onPrompt(String name, String instruction, String prompt, String[] response, boolean echo) {
        if (this.listener != null) {
            this.listener.onPrompt(name, instruction, prompt, response, echo);
        }

    }

    @Override
    public void onKeyboardInteractive(byte[] hostKey, String fingerprint, String keyAlgorithm, String certSubject, String certIssuer, String status,
            boolean[] accept) {
        if (this.listener != null) {
            this.listener.onKeyboardInteractive(hostKey, fingerprint, keyAlgorithm, certSubject, certIssuer, status, accept);
        }

    }

    @Override
    public void onStderr(String text) {
        if (this.listener != null) {
            this.listener.onStderr(text);
        }

    }

    @Override
    public void onData(byte[] data) {
        if (this.listener != null) {
            this.listener.onData(data);
        }

    }

    @Override
    public void onExtendedData(byte[] data) {
        if (this.listener != null) {
            this.listener.onExtendedData(data);
        }

    }

}
