package CyroLor;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SNIMatcher;
import javax.net.ssl.SNIServerName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLEngineResult.Status;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.StandardConstants;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;

/**
 * TLS over the JDK's SSLEngine for a channel that moves the bytes itself: network bytes come in
 * through processRecord, records to send go out through the callbacks' sendApplicationData and
 * decrypted data through their receiveHandshake.
 */
final class TlsEngine {
    /** setCertificate's store types, by number. */
    private static final String[] STORE_TYPES = {"PKCS12", "JKS"};
    /** The alert level of every failure here, and the code of its TlsException. */
    private static final int FATAL = 2;

    private final TlsTransport transport;
    private final TlsCallbacks callbacks;
    /**
     * These settings are read only by beginHandshake. Changes made after it do not reach the
     * engine.
     */
    private boolean clientMode;
    private boolean needClientAuth;
    private String cipherSuites = "";
    private String protocols = "";
    private KeyManager[] keyManagers;
    /**
     * Null until beginHandshake, so processRecord and writeRecord must come after it.
     */
    private SSLEngine ssl;
    // Network bytes not unwrapped yet: the start of a record that has not all come in.
    private ByteBuffer pending = ByteBuffer.allocate(0);

    TlsEngine(TlsTransport transport, TlsCallbacks callbacks) {
        this.transport = transport;
        this.callbacks = callbacks;
    }

    void setClientMode(boolean clientMode) {
        this.clientMode = clientMode;
    }

    /**
     * Loads the key entry to present. storeType indexes STORE_TYPES, store is the file and alias
     * names the entry; "" or "*" leaves the choice to the JDK.
     */
    void setCertificate(int storeType, String store, String password, String alias) {
        try (FileInputStream in = new FileInputStream(store)) {
            // A storeType other than 0 or 1 throws ArrayIndexOutOfBoundsException, which the catch
            // below does not convert.
            KeyStore keys = KeyStore.getInstance(STORE_TYPES[storeType]);
            keys.load(in, password.toCharArray());
            if (!alias.isEmpty() && !alias.equals("*")) {
                // Collections.list copies the aliases first, so deleting does not disturb the
                // loop. Only the loaded store changes. An alias matching no entry leaves it empty.
                for (String other : Collections.list(keys.aliases())) {
                    if (!other.equalsIgnoreCase(alias)) {
                        keys.deleteEntry(other);
                    }
                }
            }
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, password.toCharArray());
            keyManagers = factory.getKeyManagers();
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalArgumentException("Cannot load the certificate from " + store + ": " + e.getMessage(), e);
        }
    }

    /** Comma-separated; empty keeps the JDK's defaults. */
    void setCipherSuites(String cipherSuites) {
        this.cipherSuites = cipherSuites;
    }

    /** Comma-separated; empty keeps the JDK's defaults. */
    void setProtocols(String protocols) {
        this.protocols = protocols;
    }

    void setNeedClientAuth(boolean needClientAuth) {
        this.needClientAuth = needClientAuth;
    }

    void beginHandshake() {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // Without a setCertificate call, keyManagers is null and the JDK supplies its own.
            // Trust replaces the JDK's trust checks.
            context.init(keyManagers, new TrustManager[] {new Trust()}, null);
            ssl = context.createSSLEngine();
            ssl.setUseClientMode(clientMode);
            ssl.setNeedClientAuth(needClientAuth);
            if (!cipherSuites.isEmpty()) {
                // Spaces around commas are trimmed, but not at the ends: " A, B" gives " A" and
                // "B".
                ssl.setEnabledCipherSuites(cipherSuites.split("\\s*,\\s*"));
            }
            if (!protocols.isEmpty()) {
                ssl.setEnabledProtocols(protocols.split("\\s*,\\s*"));
            }
            SSLParameters parameters = ssl.getSSLParameters();
            // The matcher only reports the requested name. It accepts every name.
            parameters.setSNIMatchers(List.of(new HostNames()));
            ssl.setSSLParameters(parameters);
            ssl.beginHandshake();
            // A client speaks first.
            sendPending();
        } catch (GeneralSecurityException | SSLException e) {
            throw new IllegalStateException("Cannot start TLS: " + e.getMessage(), e);
        }
    }

    /** Takes bytes from the network, in pieces of any size. */
    void processRecord(byte[] buffer, int offset, int length) throws TlsException {
        // Bytes left over from the last call come first, so a record split across calls is put
        // back together.
        ByteBuffer in = ByteBuffer.allocate(pending.remaining() + length);
        in.put(pending).put(buffer, offset, length).flip();
        try {
            while (in.hasRemaining()) {
                ByteBuffer plain = ByteBuffer.allocate(ssl.getSession().getApplicationBufferSize());
                // unwrap takes at most one record per pass. Delegated tasks must run before the
                // handshake can go on.
                SSLEngineResult result = ssl.unwrap(in, plain);
                runTasks();
                if (plain.position() > 0) {
                    callbacks.receiveHandshake(plain.array(), 0, plain.position());
                }
                // A handshake reply that this record calls for goes out before the next record is
                // read.
                sendPending();
                if (result.getStatus() == Status.CLOSED) {
                    transport.close();
                    break;
                }
                // An incomplete record stays in "in" and waits for more bytes.
                if (result.getStatus() == Status.BUFFER_UNDERFLOW) {
                    break;
                }
            }
        } catch (SSLException e) {
            throw failed(e);
        }
        // "in" stands at its first unread byte, so only the unread rest carries over.
        pending = in;
    }

    /** Encrypts and sends plain data: type 1, application data, is the only kind an owner writes. */
    void writeRecord(byte[] buffer, int offset, int length, int type) throws TlsException {
        if (type != 1) {
            throw new TlsException(FATAL, "Only application data can be written, not record type " + type + ".");
        }
        ByteBuffer plain = ByteBuffer.wrap(buffer, offset, length);
        try {
            while (plain.hasRemaining()) {
                // During the handshake, wrap consumes no plain data. Chunks wrapped in earlier
                // passes have already been sent.
                if (wrap(plain).bytesConsumed() == 0) {
                    throw new TlsException(FATAL, "The TLS handshake is not complete.");
                }
            }
        } catch (SSLException e) {
            throw failed(e);
        }
    }

    // Sends what the engine has to say by itself: handshake messages and alerts.
    private void sendPending() throws SSLException {
        // Each wrap yields one message. The loop ends when the engine needs input or has closed.
        while (ssl.getHandshakeStatus() == HandshakeStatus.NEED_WRAP) {
            if (wrap(ByteBuffer.allocate(0)).getStatus() == Status.CLOSED) {
                break;
            }
        }
    }

    private SSLEngineResult wrap(ByteBuffer plain) throws SSLException {
        // Sized for the largest record of the session, so one wrap's output fits.
        ByteBuffer net = ByteBuffer.allocate(ssl.getSession().getPacketBufferSize());
        SSLEngineResult result = ssl.wrap(plain, net);
        runTasks();
        if (net.position() > 0) {
            callbacks.sendApplicationData(net.array(), 0, net.position());
            callbacks.flush();
        }
        return result;
    }

    private void runTasks() {
        Runnable task;
        // Delegated tasks run on the calling thread and block it until they end.
        while ((task = ssl.getDelegatedTask()) != null) {
            task.run();
        }
    }

    // The failure is reported as a fatal alert, and the engine's alert record is sent if it has one.
    private TlsException failed(SSLException e) {
        // The alert is reported before the engine's own alert record goes out.
        callbacks.reportAlert(FATAL, e.getMessage());
        try {
            sendPending();
        } catch (SSLException again) {
            // The peer misses the alert; the failure reported stands.
        }
        return new TlsException(FATAL, e.getMessage());
    }

    // The callbacks decide which certificates to trust.
    private final class Trust implements X509TrustManager {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // Only the first certificate of the chain reaches the callbacks.
            check(true, chain[0], authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            check(false, chain[0], authType);
        }

        private void check(boolean client, X509Certificate certificate, String authType) throws CertificateException {
            // Starts false, so a callback that does not answer refuses the certificate.
            boolean[] trusted = {false};
            String subject = certificate.getSubjectX500Principal().getName();
            String issuer = certificate.getIssuerX500Principal().getName();
            if (client) {
                callbacks.checkClientTrusted(certificate.getEncoded(), subject, authType, issuer, trusted);
            } else {
                callbacks.checkServerTrusted(certificate.getEncoded(), subject, authType, issuer, trusted);
            }
            if (!trusted[0]) {
                throw new CertificateException("Certificate not trusted: " + subject);
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // An empty array: a client certificate request names no accepted issuers.
            return new X509Certificate[0];
        }
    }

    // Tells the callbacks which server name the client asked for; one certificate serves them all.
    private final class HostNames extends SNIMatcher {
        HostNames() {
            super(StandardConstants.SNI_HOST_NAME);
        }

        @Override
        public boolean matches(SNIServerName name) {
            callbacks.setHostName(new SNIHostName(name.getEncoded()).getAsciiName());
            // Always true, so no requested name makes the handshake fail.
            return true;
        }
    }
}
