/*
 * Runs a full TLS handshake and a two-way exchange between a JDK SSLEngine client and a
 * SecureChannel, with no sockets. The test makes a self-signed RSA certificate, stores it in a
 * PKCS12 file that the channel loads through TunnelConfig, and has the client trust only that
 * certificate. Bytes the channel emits arrive through TunnelConfig.send in toClient, which
 * clientUnwrap drains. Bytes from clientWrap go to channel.receiveRecord. Decrypted data the
 * channel delivers lands in received through its listener. Each round must wrap before it unwraps,
 * because each side only answers what it has already been handed.
 */
package CyroLor;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.TrustManagerFactory;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A JDK TLS client (an SSLEngine) against a SecureChannel, the bytes carried by the test.
 */
class SecureChannelTest {
    // What the channel sent to the client, not yet read by it.
    private final ByteArrayOutputStream toClient = new ByteArrayOutputStream();
    /**
     * Plaintext the channel passed to its listener after decrypting the client's records.
     */
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    /**
     * One "connection:host" entry for each onHostName call the channel makes.
     */
    private final List<String> hostNames = new ArrayList<>();

    @Test
    void handshakesAndCarriesDataBothWays(@TempDir Path dir) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        X500Name name = new X500Name("CN=tunnel.test");
        // Subject and issuer are the same name and the certificate is signed with its own private
        // key, so it is self-signed; it is valid from now for 86,400,000 ms, which is one day.
        X509CertificateHolder holder = new JcaX509v3CertificateBuilder(name, BigInteger.ONE, new Date(),
                new Date(System.currentTimeMillis() + 86_400_000L), name, keys.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate()));
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(holder);
        KeyStore store = KeyStore.getInstance("PKCS12");
        // Loading with null creates an empty keystore; setKeyEntry fails on a keystore that was
        // never loaded.
        store.load(null, null);
        store.setKeyEntry("server", keys.getPrivate(), "secret".toCharArray(), new Certificate[] {cert});
        Path file = dir.resolve("server.p12");
        try (FileOutputStream out = new FileOutputStream(file.toFile())) {
            store.store(out, "secret".toCharArray());
        }

        // The keystore path, password and alias given here must match the entry just stored, or
        // the channel cannot find its key.
        TunnelConfig config = new TunnelConfig(new Object[] {0, file.toString(), "secret", "server"}, "", "") {
            @Override
            void send(String connection, byte[] buffer, int offset, int length) {
                // Captures the channel's outgoing records instead of writing them to a network.
                toClient.write(buffer, offset, length);
            }

            @Override
            void onAlert(String connection, int level, String message) {
                // Any alert from the channel fails the test at once, so a handshake failure shows
                // its message instead of a stalled loop.
                fail("alert " + level + ": " + message);
            }

            @Override
            void onHostName(String connection, String hostName) {
                hostNames.add(connection + ":" + hostName);
            }
        };
        SecureChannel channel = new SecureChannel("conn1", config);
        channel.setListener((buffer, offset, length) -> received.write(buffer, offset, length));

        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("server", cert);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trust.getTrustManagers(), null);
        // The peer host "tunnel.test" matches the certificate's CN and is the name the channel is
        // expected to report to onHostName.
        SSLEngine client = context.createSSLEngine("tunnel.test", 443);
        client.setUseClientMode(true);

        channel.startHandshake();
        client.beginHandshake();
        // At most 10 rounds; each round sends the client's pending flight to the channel and then
        // reads the channel's answer, until the client stops handshaking.
        for (int round = 0; round < 10 && client.getHandshakeStatus() != HandshakeStatus.NOT_HANDSHAKING; round++) {
            byte[] flight = clientWrap(client, new byte[0]);
            if (flight.length > 0) {
                // An empty flight is skipped so the channel never sees a zero-length record.
                channel.receiveRecord(flight, 0, flight.length);
            }
            clientUnwrap(client);
        }
        assertEquals(HandshakeStatus.NOT_HANDSHAKING, client.getHandshakeStatus());
        assertEquals(List.of("conn1:tunnel.test"), hostNames);

        byte[] hello = "hello client".getBytes(StandardCharsets.UTF_8);
        // Plaintext handed to the channel is encrypted and leaves through send, into toClient.
        channel.receiveApplicationData(hello, 0, hello.length);
        assertEquals("hello client", clientUnwrap(client));

        byte[] reply = clientWrap(client, "hello server".getBytes(StandardCharsets.UTF_8));
        channel.receiveRecord(reply, 0, reply.length);
        assertEquals("hello server", received.toString(StandardCharsets.UTF_8));
    }

    private static byte[] clientWrap(SSLEngine client, byte[] data) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteBuffer plain = ByteBuffer.wrap(data);
        // A fresh packet-sized buffer on each pass holds one wrap result; looping while data
        // remains or the engine still needs to wrap keeps a whole multi-record flight together in
        // one array.
        do {
            ByteBuffer net = ByteBuffer.allocate(client.getSession().getPacketBufferSize());
            client.wrap(plain, net);
            // Delegated tasks must be run, or the handshake status stays at NEED_TASK and never
            // advances.
            runTasks(client);
            out.write(net.array(), 0, net.position());
        } while (plain.hasRemaining() || client.getHandshakeStatus() == HandshakeStatus.NEED_WRAP);
        return out.toByteArray();
    }

    private String clientUnwrap(SSLEngine client) throws Exception {
        ByteBuffer net = ByteBuffer.wrap(toClient.toByteArray());
        // Cleared before unwrapping, so that only the bytes this call leaves unread are written
        // back afterwards.
        toClient.reset();
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        SSLEngineResult result;
        do {
            // Unwraps one record per pass; the loop stops when input runs out or nothing was
            // consumed, for instance a partial record or an engine that must wrap first.
            ByteBuffer app = ByteBuffer.allocate(client.getSession().getApplicationBufferSize());
            result = client.unwrap(net, app);
            runTasks(client);
            plain.write(app.array(), 0, app.position());
        } while (net.hasRemaining() && result.bytesConsumed() > 0);
        // Kept for when the client has said its part.
        toClient.write(net.array(), net.position(), net.remaining());
        return plain.toString(StandardCharsets.UTF_8);
    }

    /**
     * Runs the engine's delegated tasks on this thread until it has none left.
     */
    private static void runTasks(SSLEngine engine) {
        Runnable task;
        while ((task = engine.getDelegatedTask()) != null) {
            task.run();
        }
    }
}
