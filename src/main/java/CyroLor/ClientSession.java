/*
 * Runs one client connection of the MySQL wire protocol on its own thread: run opens buffered
 * streams on the socket, handshake sends the server greeting and checks the login, then each
 * packet read becomes a Command that the OpcodeDispatcher answers with a CommandResult, sent back
 * whole. readPacket keeps the sequence number of the last packet so that replies take the next
 * one. Sessions of one server handle their commands one at a time under the lock of the server's
 * connection object, and the socket is closed when run returns.
 */
package CyroLor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.Charset;

/**
 * One client of the remoting server: the handshake, the password check, then its commands one
 * by one through an OpcodeDispatcher until it quits or closes the connection.
 */
final class ClientSession implements Runnable {
    // LONG_PASSWORD, FOUND_ROWS, LONG_FLAG, CONNECT_WITH_DB, PROTOCOL_41, TRANSACTIONS,
    // SECURE_CONNECTION and PLUGIN_AUTH. Not DEPRECATE_EOF: PacketWriter ends the columns and
    // the rows with EOF packets.
    private static final int CAPABILITIES = 0x1 | 0x2 | 0x4 | 0x8 | 0x200 | 0x2000 | 0x8000 | 0x80000;
    /**
     * Bits tested in the capabilities that the client sends back in its login response.
     */
    private static final int CONNECT_WITH_DB = 0x8;
    private static final int PLUGIN_AUTH = 0x80000;
    private static final String NATIVE_PASSWORD = "mysql_native_password";
    /**
     * Sent as the server version in the greeting.
     */
    static final String VERSION = "8.0.36";

    private final ProtocolServer server;
    private final Socket socket;
    private final long connectionId;
    private final SessionState state = new SessionState();
    private final OpcodeDispatcher dispatcher;
    private InputStream in;
    private OutputStream out;
    private Charset charset = Charsets.DEFAULT;
    private int collation = Charsets.DEFAULT_COLLATION;
    // The sequence number of the last packet read.
    private int sequence;

    ClientSession(ProtocolServer server, Socket socket, long connectionId) {
        this.server = server;
        this.socket = socket;
        this.connectionId = connectionId;
        this.dispatcher = new OpcodeDispatcher(server, this);
    }

    @Override
    public void run() {
        try (Socket s = socket) {
            in = new BufferedInputStream(s.getInputStream());
            out = new BufferedOutputStream(s.getOutputStream());
            if (!handshake()) {
                return;
            }
            byte[] payload;
            // A null payload means the client closed the stream, which ends the session, as does a
            // socket closed by close().
            while (!s.isClosed() && (payload = readPacket()) != null) {
                byte[] reply;
                // The lock is taken on the server's connection object, so sessions of one server
                // run their commands one at a time; the reply is sent after the lock is released.
                synchronized (server.connection) {
                    try {
                        CommandResult result = dispatcher.handle(new Command(payload, charset));
                        // A null result sends nothing back.
                        reply = result == null ? null : result.toPackets();
                    } catch (Exception e) {
                        ServerError error = ServerError.from(e);
                        server.log(0, connectionId, error.getMessage());
                        reply = new ErrorResult(this, error).toPackets();
                    }
                }
                if (reply != null) {
                    send(reply);
                }
            }
        } catch (Exception e) {
            // A socket that is already closed is the normal end, so its error is not logged.
            if (!socket.isClosed()) {
                server.log(0, connectionId, e.toString());
            }
        }
    }

    // Sends the handshake with a 20-byte seed and checks the client's answer. A client that
    // answers for caching_sha2_password is asked to switch to mysql_native_password.
    private boolean handshake() throws Exception {
        // Seed of 8 bytes from generateSeed and 12 from generateScramble; the greeting splits it
        // the same way, 8 bytes in the first part and 12 in the second.
        byte[] seed = new byte[20];
        System.arraycopy(PacketWriter.generateSeed(), 0, seed, 0, 8);
        System.arraycopy(PacketWriter.generateScramble(), 0, seed, 8, 12);
        MemoryPacketStream packet = new MemoryPacketStream();
        // Protocol version 10 greeting, sent as sequence 0.
        packet.writeByte(10);
        PacketWriter.writeNullTerminatedString(packet, VERSION, Charsets.DEFAULT);
        packet.writeInt32((int) connectionId);
        packet.write(seed, 0, 8);
        packet.writeByte(0);
        // Capabilities go as two 16-bit halves: 0x0008A20F gives 0xA20F here and 0x0008 after the
        // status.
        packet.writeInt16(CAPABILITIES);
        packet.writeByte(Charsets.DEFAULT_COLLATION);
        packet.writeInt16(2); // status: autocommit
        packet.writeInt16(CAPABILITIES >>> 16);
        // Length of the auth data: the 20-byte seed plus the 0 that follows it, so 21.
        packet.writeByte(seed.length + 1);
        packet.write(new byte[10], 0, 10);
        packet.write(seed, 8, 12);
        packet.writeByte(0);
        PacketWriter.writeNullTerminatedString(packet, NATIVE_PASSWORD, Charsets.DEFAULT);
        send(PacketWriter.packetWithHeader(packet, (byte) 0));

        byte[] response = readPacket();
        if (response == null) {
            return false;
        }
        // The login response: capabilities, largest packet, collation and 23 filler bytes, then
        // the user, the length-prefixed auth data and, when their flags are set and bytes remain,
        // the database and the plugin.
        PacketInputStream reader = new PacketInputStream(response, 0);
        int capabilities = reader.readInt32();
        reader.readInt32(); // the client's largest packet
        int clientCollation = reader.readByte();
        reader.readBytes(23);
        String user = PacketWriter.readZeroTerminatedString(reader, Charsets.DEFAULT, 1);
        byte[] auth = reader.readBytes((int) PacketWriter.readLengthEncodedInteger(reader));
        String database = (capabilities & CONNECT_WITH_DB) != 0 && reader.hasRemaining()
                ? PacketWriter.readZeroTerminatedString(reader, Charsets.DEFAULT, 1) : "";
        String plugin = (capabilities & PLUGIN_AUTH) != 0 && reader.hasRemaining()
                ? PacketWriter.readZeroTerminatedString(reader, Charsets.DEFAULT, 1) : NATIVE_PASSWORD;
        charset = Charsets.forCollation(clientCollation);
        // When the client's collation maps to the default charset, the default collation is
        // reported instead, so the collation matches the charset used.
        collation = charset == Charsets.DEFAULT ? Charsets.DEFAULT_COLLATION : clientCollation;

        // sequence + 1 numbers the reply after the client's last packet: the login response is 1,
        // so the switch request is 2; the client's answer, read as a whole packet, is checked
        // against the same seed.
        if (PacketWriter.isCachingSha2Password(plugin)) {
            send(PacketWriter.authSwitchRequestPacket((byte) (sequence + 1), seed, NATIVE_PASSWORD));
            auth = readPacket();
            if (auth == null) {
                return false;
            }
        }
        ServerError refused = null;
        // The password is checked first, so the database only matters once it passes: error 1045
        // for a refused login, 1049 for an unknown database.
        if (!server.accepts(user, seed, auth)) {
            refused = new ServerError(1045, "28000", Messages.format("Access denied for user '{0}'@'{1}' (using password: {2})",
                    user, socket.getInetAddress().getHostAddress(), auth.length == 0 ? "NO" : "YES"));
        } else if (!database.isEmpty() && !hasDatabase(database)) {
            refused = new ServerError(1049, "42000", Messages.format("Unknown database '{0}'.", database));
        }
        if (refused != null) {
            server.log(0, connectionId, refused.getMessage());
            send(PacketWriter.errorPacket((byte) (sequence + 1), refused, charset));
            return false;
        }
        // The current database is set only once the login has been accepted.
        if (!database.isEmpty()) {
            state.currentDatabase = server.catalogs.lookup(database);
        }
        send(PacketWriter.okPacket((byte) (sequence + 1), 0, 0, 0, "", false, charset));
        return true;
    }

    // The payload of the next packet, or null when the client has closed the connection.
    // A payload of 0xFFFFFF bytes or more comes in several packets.
    private byte[] readPacket() throws IOException {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        int length;
        do {
            byte[] header = in.readNBytes(4);
            if (header.length < 4) {
                return null;
            }
            // The header is a 3-byte little-endian length and a sequence byte: 05 00 00 01 is a
            // 5-byte payload numbered 1.
            length = (header[0] & 0xFF) | (header[1] & 0xFF) << 8 | (header[2] & 0xFF) << 16;
            sequence = header[3] & 0xFF;
            byte[] body = in.readNBytes(length);
            // A short header or body means the stream ended.
            if (body.length < length) {
                return null;
            }
            payload.writeBytes(body);
        } while (length == 0xFFFFFF);
        return payload.toByteArray();
    }

    private void send(byte[] packets) throws IOException {
        // Flushed so that each reply reaches the client at once.
        out.write(packets);
        out.flush();
    }

    long getConnectionId() {
        return connectionId;
    }

    ProtocolServer getServer() {
        return server;
    }

    SessionState getState() {
        return state;
    }

    boolean hasDatabase(String name) {
        return server.catalogs.lookup(name) != null;
    }

    Charset getCharset() {
        return charset;
    }

    // The collation of the session's text columns.
    int getCollation() {
        return collation;
    }

    void close() throws IOException {
        // Closing the socket ends the loop in run; the error that the pending read then raises is
        // not logged.
        socket.close();
    }
}
