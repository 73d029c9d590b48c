/*
 * Runs one remote command per call over a new JSch session and reports what happens to an
 * SshEventListener. The setters only store values, and execute reads them when it builds the
 * session, so a change takes effect on the next call. While connecting, JSch calls back into
 * HostKeys to judge the server's key and into Prompts for the banner and the keyboard-interactive
 * answers, and both pass the question on to the listener. The command's standard output is read to
 * its end, given to onData and returned as UTF-8 text, while a JSch or I/O failure goes to onError
 * and is thrown as a ComponentException.
 */
package CyroLor;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.HostKeyRepository;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.UIKeyboardInteractive;
import com.jcraft.jsch.UserInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * An SSH session over JSch that runs one command a connection. Settings are read at each
 * execute; the user logs in by keyboard-interactive, the listener answering the prompts.
 */
class SshSession implements SshSettings {
    /**
     * One code serves both as the onError code and as the ComponentException code for every
     * failure raised here.
     */
    private static final int FAILED = 1;

    /** Set by the owner around its setup calls; settings apply from the next execute either way. */
    boolean configuring;

    private final SshEventListener listener;
    private boolean keepAlive;
    private String user = "";
    private String host = "";
    private int port = 22;
    /**
     * Seconds; each use multiplies by 1000 for JSch's millisecond arguments, so the default 60
     * becomes 60000 ms.
     */
    private int timeout = 60;
    /**
     * An empty algorithm list leaves JSch's own choice in place, since configure skips it.
     */
    private String compression = "";
    private String ciphers = "";
    private String keyExchange = "";

    // owner is the object the listener's events are about; the session needs nothing from it.
    SshSession(SshEventListener listener, Object owner) {
        this.listener = listener;
    }

    void setKeepAlive(boolean keepAlive) {
        this.keepAlive = keepAlive;
    }

    /** 0, the only method, is keyboard-interactive. */
    void setAuthMethod(int method) throws ComponentException {
        // No value is stored, because execute always sets keyboard-interactive as the preferred
        // method.
        if (method != 0) {
            throw new ComponentException(FAILED, "Unsupported authentication method: " + method);
        }
    }

    void setSshVersion(int version) throws ComponentException {
        if (version != 2) {
            throw new ComponentException(FAILED, "Only SSH version 2 is supported.");
        }
    }

    void setUser(String user) {
        this.user = user;
    }

    void setPort(int port) {
        this.port = port;
    }

    void setHost(String host) {
        this.host = host;
    }

    /** In seconds, for connecting and for opening the command's channel. */
    void setTimeout(int seconds) {
        this.timeout = seconds;
    }

    @Override
    public void setCompressionAlgorithms(String algorithms) {
        compression = algorithms;
    }

    @Override
    public void setEncryptionAlgorithms(String algorithms) {
        ciphers = algorithms;
    }

    @Override
    public void setKeyExchangeAlgorithms(String algorithms) {
        keyExchange = algorithms;
    }

    /**
     * Connects, runs the command and returns its standard output; its standard error goes to
     * the listener's onStderr.
     */
    String execute(String command) throws ComponentException {
        if (host.isEmpty()) {
            throw failed("No host is set.", null);
        }
        Session session = null;
        try {
            JSch jsch = new JSch();
            session = jsch.getSession(user, host, port);
            // The session keeps no known-hosts list: the listener is shown the host key and takes it.
            session.setHostKeyRepository(new HostKeys(jsch));
            // With strict checking, JSch refuses any key that HostKeys.check does not report as
            // OK, so the listener's answer decides whether the connection goes on.
            session.setConfig("StrictHostKeyChecking", "yes");
            session.setConfig("PreferredAuthentications", "keyboard-interactive");
            configure(session, compression, "compression.s2c", "compression.c2s");
            configure(session, ciphers, "cipher.s2c", "cipher.c2s");
            configure(session, keyExchange, "kex");
            if (keepAlive) {
                // The keep-alive interval reuses the timeout: 60 seconds sends a keep-alive every
                // 60000 ms.
                session.setServerAliveInterval(timeout * 1000);
            }
            session.setUserInfo(new Prompts());
            session.connect(timeout * 1000);

            ChannelExec channel = (ChannelExec) session.openChannel("exec");
            channel.setCommand(command);
            ByteArrayOutputStream stderr = new ByteArrayOutputStream();
            channel.setErrStream(stderr);
            InputStream stdout = channel.getInputStream();
            channel.connect(timeout * 1000);
            // Reading until the end of the stream waits for the command to close its output, so
            // the channel is disconnected only after all output has arrived.
            byte[] output = stdout.readAllBytes();
            channel.disconnect();

            listener.onData(output);
            // An empty error stream raises no event.
            if (stderr.size() > 0) {
                listener.onStderr(stderr.toString(StandardCharsets.UTF_8));
            }
            return new String(output, StandardCharsets.UTF_8);
        } catch (JSchException | IOException ex) {
            throw failed(ex.getMessage(), ex);
        } finally {
            // The session is closed on success and on failure alike; it is null only when
            // getSession itself threw.
            if (session != null) {
                session.disconnect();
            }
        }
    }

    /**
     * The same list goes to each key given, so compression and ciphers apply in both directions,
     * e.g. "cipher.s2c" and "cipher.c2s".
     */
    private static void configure(Session session, String algorithms, String... keys) {
        if (!algorithms.isEmpty()) {
            for (String key : keys) {
                session.setConfig(key, algorithms);
            }
        }
    }

    // The listener hears of every failure before the caller gets it.
    private ComponentException failed(String message, Exception cause) {
        listener.onError(FAILED, message, cause == null ? "" : cause.getClass().getName());
        return new ComponentException(FAILED, message, cause);
    }

    // A host key is known only when the listener's onKeyboardInteractive sets accept[0].
    private final class HostKeys implements HostKeyRepository {
        private final JSch jsch;

        HostKeys(JSch jsch) {
            this.jsch = jsch;
        }

        @Override
        public int check(String host, byte[] key) {
            boolean[] accept = {false};
            try {
                // Building the HostKey gives the fingerprint and type for the listener; a key that
                // JSch cannot read counts as not included, which makes the connection fail.
                HostKey hostKey = new HostKey(host, key);
                listener.onKeyboardInteractive(key, hostKey.getFingerPrint(jsch), hostKey.getType(), "", "", "", accept);
            } catch (JSchException ex) {
                return NOT_INCLUDED;
            }
            return accept[0] ? OK : NOT_INCLUDED;
        }

        /**
         * Nothing is stored and each lookup returns an empty array, so every execute asks the
         * listener about the key again.
         */
        @Override
        public void add(HostKey hostKey, UserInfo ui) {
        }

        @Override
        public void remove(String host, String type) {
        }

        @Override
        public void remove(String host, String type, byte[] key) {
        }

        @Override
        public String getKnownHostsRepositoryID() {
            return null;
        }

        @Override
        public HostKey[] getHostKey() {
            return new HostKey[0];
        }

        @Override
        public HostKey[] getHostKey(String host, String type) {
            return new HostKey[0];
        }
    }

    // JSch asks here for the banner and the keyboard-interactive answers.
    private final class Prompts implements UserInfo, UIKeyboardInteractive {
        @Override
        public String[] promptKeyboardInteractive(String destination, String name, String instruction, String[] prompts,
                boolean[] echo) {
            String[] answers = new String[prompts.length];
            for (int i = 0; i < prompts.length; i++) {
                // The answer starts as an empty string, so a listener that leaves response[0]
                // unchanged sends an empty answer.
                String[] response = {""};
                listener.onPrompt(name, instruction, prompts[i], response, echo[i]);
                answers[i] = response[0];
            }
            return answers;
        }

        @Override
        public void showMessage(String message) {
            // The banner is split on LF or CRLF, one element per line.
            listener.onBanner(message.split("\r?\n"));
        }

        @Override
        public String getPassphrase() {
            // No password or passphrase is offered, and yes/no questions are answered no, so only
            // the keyboard-interactive answers are sent.
            return null;
        }

        @Override
        public String getPassword() {
            return null;
        }

        @Override
        public boolean promptPassword(String message) {
            return false;
        }

        @Override
        public boolean promptPassphrase(String message) {
            return false;
        }

        @Override
        public boolean promptYesNo(String message) {
            return false;
        }
    }
}
