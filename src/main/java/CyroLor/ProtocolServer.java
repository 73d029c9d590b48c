package CyroLor;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.DriverManager;

/**
 * The remoting server: MySQL and MariaDB clients connect to it on 127.0.0.1 and query the
 * driver's tables. It runs their SQL on one driver connection, made from the connection string
 * given at start; the user and password the clients must give are given at start too. Each
 * client is served by a ClientSession on its own thread.
 */
public final class ProtocolServer {
    /**
     * Indexed by log level; any level above 2 prints as info.
     */
    private static final String[] LEVELS = {"error", "warning", "info"};

    public final CatalogRegistry catalogs;
    final Connection connection;
    private final String user;
    private final byte[] password;
    private final ServerSocket listener;
    private long lastConnectionId;

    private ProtocolServer(int port, String user, String password, String connectionString) throws Exception {
        // The one driver connection that every client's SQL runs on.
        this.connection = DriverManager.getConnection("jdbc:financialforce:" + connectionString);
        this.catalogs = new CatalogRegistry(connection.getMetaData());
        this.user = user;
        this.password = password.getBytes(StandardCharsets.UTF_8);
        // Bound to loopback only, with a backlog of 50; port 0 picks a free port, which getPort
        // reports.
        this.listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    // ProtocolServer <port> <user> <password> <connection string>
    public static void main(String[] args) throws Exception {
        // Any other number of arguments exits with status 2.
        if (args.length != 4) {
            System.err.println("Usage: java CyroLor.ProtocolServer <port> <user> <password> \"<connection string>\"");
            System.exit(2);
        }
        ProtocolServer server = start(Integer.parseInt(args[0]), args[1], args[2], args[3]);
        System.out.println("Remoting server listening on 127.0.0.1:" + server.getPort());
    }

    public static ProtocolServer start(int port, String user, String password, String connectionString)
            throws Exception {
        ProtocolServer server = new ProtocolServer(port, user, password, connectionString);
        // The accept thread is not a daemon, so the JVM keeps running after main returns.
        new Thread(server::accept, "remoting-server").start();
        return server;
    }

    public int getPort() {
        return listener.getLocalPort();
    }

    public void stop() throws Exception {
        // Closing the listener makes the blocked accept throw, which ends the loop.
        listener.close();
        connection.close();
    }

    private void accept() {
        while (!listener.isClosed()) {
            try {
                Socket socket = listener.accept();
                Thread thread = new Thread(new ClientSession(this, socket, nextConnectionId()), "remoting-client");
                // Client threads are daemons, so open sessions do not keep the JVM alive.
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                // Once stop() has closed the listener, the accept error is the expected end and is
                // not logged.
                if (!listener.isClosed()) {
                    log(0, 0, e.toString());
                }
            }
        }
    }

    /**
     * Synchronized so that ids stay unique; the first client gets 1.
     */
    private synchronized long nextConnectionId() {
        return ++lastConnectionId;
    }

    void log(int level, long connectionId, String message) {
        System.err.println(LEVELS[Math.min(level, LEVELS.length - 1)] + " [" + connectionId + "] " + message);
    }

    // mysql_native_password: the client proves the password with
    // SHA1(password) XOR SHA1(seed + SHA1(SHA1(password))); an empty password sends nothing.
    boolean accepts(String userName, byte[] seed, byte[] response) throws NoSuchAlgorithmException {
        if (!user.equals(userName)) {
            return false;
        }
        // With no password set, only an empty response is accepted.
        if (password.length == 0) {
            return response.length == 0;
        }
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        byte[] hash = sha1.digest(password);
        byte[] doubleHash = sha1.digest(hash);
        // digest resets the hash, so this and the next line hash seed followed by doubleHash.
        sha1.update(seed);
        byte[] expected = sha1.digest(doubleHash);
        // Both hashes are 20 bytes of SHA-1, so the XOR covers the whole token.
        for (int i = 0; i < expected.length; i++) {
            expected[i] ^= hash[i];
        }
        // Takes the same time wherever the bytes differ; a response of another length fails.
        return MessageDigest.isEqual(expected, response);
    }
}
