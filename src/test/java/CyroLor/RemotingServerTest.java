package CyroLor;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import standin.SalesforceStandIn;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The remoting server against the stand-in, through a MySQL-protocol JDBC client (MariaDB
 * Connector/J) and, for what no JDBC client sends, through packets written by hand; then the
 * packet rules of PacketWriter.
 */
class RemotingServerTest {
    private static SalesforceStandIn standIn;
    private static ProtocolServer server;

    @BeforeAll
    static void start() throws Exception {
        standIn = SalesforceStandIn.start(0, "stubs/org.xml");
        server = ProtocolServer.start(0, "app", "app-secret", "AuthScheme=Basic;User=admin@example.com;Password=Secret123;"
                + "SecurityToken=TOKEN42;LoginURL=http://127.0.0.1:" + standIn.getPort() + "/services/Soap/c/66.0;");
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
        standIn.stop();
    }

    private static Connection connect(String database, String password, String options) throws SQLException {
        return DriverManager.getConnection("jdbc:mariadb://127.0.0.1:" + server.getPort() + "/" + database
                + "?user=app&password=" + password + options);
    }

    private static void assertRefused(int code, String state, Executable action) {
        SQLException e = assertThrows(SQLException.class, action);
        assertEquals(code, e.getErrorCode(), e.getMessage());
        assertEquals(state, e.getSQLState(), e.getMessage());
    }

    @Test
    void connectsWithThePasswordOnly() throws Exception {
        try (Connection c = connect("", "app-secret", "")) {
            assertTrue(c.isValid(2));
            ResultSet rs = c.createStatement().executeQuery("SELECT SQUARE(3) AS s");
            assertTrue(rs.next());
            assertEquals(9.0, rs.getDouble("s"));
        }
        assertRefused(1045, "28000", () -> connect("", "wrong", ""));
    }

    @Test
    void useChangesTheDatabaseOnlyToTheDriversCatalog() throws Exception {
        try (Connection c = connect("FinancialForce", "app-secret", "")) {
            assertEquals("FinancialForce", c.getCatalog());
            c.setCatalog("financialforce");
            c.createStatement().execute("USE `FinancialForce`");
            assertRefused(1049, "42000", () -> c.setCatalog("nosuch"));
            assertRefused(1049, "42000", () -> c.createStatement().execute("USE nosuch"));
        }
        assertRefused(1049, "42000", () -> connect("nosuch", "app-secret", ""));
    }

    @Test
    void queriesRunOnTheDriverAndStatementsAnswerOk() throws Exception {
        try (Connection c = connect("FinancialForce", "app-secret", "")) {
            Statement s = c.createStatement();
            ResultSet rs = s.executeQuery("SELECT Id, Name, AnnualRevenue FROM Account WHERE Industry = 'Energy'");
            assertEquals(Types.VARCHAR, rs.getMetaData().getColumnType(2));
            assertEquals(Types.DECIMAL, rs.getMetaData().getColumnType(3));
            List<String> names = new ArrayList<String>();
            while (rs.next()) {
                names.add(rs.getString("Name"));
            }
            assertEquals(List.of("Acme Energy", "Sunrise Solar", "Northwind Wind Power"), names);
            for (String sql : List.of("BEGIN", "COMMIT", "CREATE USER 'bob'@'localhost' IDENTIFIED BY 'pw'",
                    "DROP USER bob", "SET NAMES utf8mb4")) {
                assertEquals(0, s.executeUpdate(sql), sql);
            }
            assertRefused(1064, "42000", () -> s.executeQuery("SELEC 1"));
            // Writes go through the driver to the org, and their counts come back.
            assertEquals(1, s.executeUpdate("INSERT INTO Account (Name, Industry) VALUES ('Remote Co', 'Media')"));
            assertEquals(1, s.executeUpdate("UPDATE Account SET Industry = 'Film' WHERE Name = 'Remote Co'"));
            rs = s.executeQuery("SELECT Industry FROM Account WHERE Name = 'Remote Co'");
            assertTrue(rs.next());
            assertEquals("Film", rs.getString(1));
            assertEquals(1, s.executeUpdate("DELETE FROM Account WHERE Name = 'Remote Co'"));
        }
    }

    @Test
    void preparedStatementsRunOnTheServer() throws Exception {
        try (Connection c = connect("FinancialForce", "app-secret", "&useServerPrepStmts=true")) {
            PreparedStatement ps = c.prepareStatement("SELECT Name, AnnualRevenue, CreatedDate, IsDeleted, NumberOfEmployees"
                    + " FROM Account WHERE Industry = ? AND NumberOfEmployees > ? ORDER BY Name");
            ps.setString(1, "Energy");
            ps.setInt(2, 50);
            ResultSet rs = ps.executeQuery();
            assertTrue(rs.next());
            assertEquals("Acme Energy", rs.getString(1));
            assertEquals(new BigDecimal("35000000"), rs.getBigDecimal(2));
            assertEquals(Timestamp.from(Instant.parse("2023-01-10T09:00:00Z")), rs.getTimestamp(3));
            assertFalse(rs.getBoolean(4));
            assertEquals(1200, rs.getInt(5));
            assertTrue(rs.next());
            assertEquals("Sunrise Solar", rs.getString(1));
            assertFalse(rs.next());
            ps.setString(1, "Apparel");
            ps.setInt(2, 8000);
            rs = ps.executeQuery();
            assertTrue(rs.next());
            assertEquals("Burlington Textiles", rs.getString(1));
            ps.close();
        }
    }

    // A client written by hand: it answers the handshake for caching_sha2_password, so the server
    // asks it to switch; then a field list and QUIT, which no JDBC client sends.
    @Test
    void authSwitchFieldListAndQuit() throws Exception {
        try (Socket socket = new Socket("127.0.0.1", server.getPort())) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            byte[] handshake = read(in);
            int versionEnd = indexOf(handshake, 1, 0);
            byte[] seed = new byte[20];
            System.arraycopy(handshake, versionEnd + 5, seed, 0, 8);
            System.arraycopy(handshake, versionEnd + 32, seed, 8, 12);

            ByteArrayOutputStream response = new ByteArrayOutputStream();
            response.writeBytes(new byte[] {0x00, (byte) 0x82, 0x08, 0x00}); // PROTOCOL_41, SECURE_CONNECTION, PLUGIN_AUTH
            response.writeBytes(new byte[4 + 1 + 23]);
            response.writeBytes("app\0".getBytes(StandardCharsets.UTF_8));
            response.writeBytes(new byte[] {1, 0x55});
            response.writeBytes("caching_sha2_password\0".getBytes(StandardCharsets.UTF_8));
            write(out, 1, response.toByteArray());
            byte[] authSwitch = read(in);
            assertEquals((byte) 0xFE, authSwitch[0]);
            assertEquals("mysql_native_password", new String(authSwitch, 1, indexOf(authSwitch, 1, 0) - 1, StandardCharsets.UTF_8));
            write(out, 3, scramble("app-secret", seed));
            assertEquals(0x00, read(in)[0]);

            write(out, 0, "\u0004Account\0Annual%".getBytes(StandardCharsets.UTF_8));
            byte[] field = read(in);
            assertEquals("03646566", HexFormat.of().formatHex(field, 0, 4)); // catalog "def"
            assertTrue(new String(field, StandardCharsets.UTF_8).contains("AnnualRevenue"));
            assertEquals("0130", HexFormat.of().formatHex(field, field.length - 2, field.length)); // default "0"
            assertEquals((byte) 0xFE, read(in)[0]);
            write(out, 0, "\u0004nosuch\0".getBytes(StandardCharsets.UTF_8));
            byte[] error = read(in);
            assertEquals("ff7a04", HexFormat.of().formatHex(error, 0, 3)); // 1146

            write(out, 0, new byte[] {0x01});
            assertThrows(EOFException.class, () -> read(in));
        }
    }

    private static byte[] read(DataInputStream in) throws Exception {
        byte[] header = new byte[4];
        in.readFully(header);
        byte[] payload = new byte[(header[0] & 0xFF) | (header[1] & 0xFF) << 8 | (header[2] & 0xFF) << 16];
        in.readFully(payload);
        return payload;
    }

    private static void write(OutputStream out, int sequence, byte[] payload) throws Exception {
        out.write(new byte[] {(byte) payload.length, (byte) (payload.length >> 8), (byte) (payload.length >> 16), (byte) sequence});
        out.write(payload);
        out.flush();
    }

    private static int indexOf(byte[] bytes, int from, int value) {
        for (int i = from; i < bytes.length; i++) {
            if (bytes[i] == value) {
                return i;
            }
        }
        return -1;
    }

    private static byte[] scramble(String password, byte[] seed) throws Exception {
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        byte[] hash = sha1.digest(password.getBytes(StandardCharsets.UTF_8));
        byte[] doubleHash = sha1.digest(hash);
        sha1.update(seed);
        byte[] result = sha1.digest(doubleHash);
        for (int i = 0; i < result.length; i++) {
            result[i] ^= hash[i];
        }
        return result;
    }

    @Test
    void okErrorAndEofPackets() throws Exception {
        HexFormat hex = HexFormat.of();
        byte[] ok = PacketWriter.okPacket((byte) 1, 3, 0, 1, null, true, StandardCharsets.UTF_8);
        assertEquals("1e000001" + "000300" + "0a00" + "0100" + "16", hex.formatHex(ok, 0, 12));
        assertEquals("Records: 3 Warnings: 1", new String(ok, 12, ok.length - 12, StandardCharsets.UTF_8));

        byte[] error = PacketWriter.errorPacket((byte) 2, new ServerError(1049, "42000", "x"), StandardCharsets.UTF_8);
        assertEquals("0a000002" + "ff1904" + "23" + hex.formatHex("42000x".getBytes(StandardCharsets.UTF_8)), hex.formatHex(error));

        assertEquals("05000005fe00000a00", hex.formatHex(PacketWriter.eofPacket(new MemoryPacketStream(), (byte) 5, 0, 2, true)));
    }

    @Test
    void lengthEncodedValuesAndRows() throws Exception {
        HexFormat hex = HexFormat.of();
        long[] values = {0xFA, 0xFB, 0xFFFF, 0xFFFFFF};
        String[] encoded = {"fa", "fcfb00", "fdffff00", "feffffff0000000000"};
        for (int i = 0; i < values.length; i++) {
            MemoryPacketStream out = new MemoryPacketStream();
            PacketWriter.writeLengthEncodedInteger(out, values[i]);
            assertEquals(encoded[i], hex.formatHex(out.toByteArray()));
            assertEquals(values[i], PacketWriter.readLengthEncodedInteger(new PacketInputStream(out.toByteArray(), 0)));
        }

        ColumnList<ColumnDefinition> columns = new ColumnList<ColumnDefinition>();
        for (int type : new int[] {Types.VARCHAR, Types.INTEGER, Types.TIMESTAMP, Types.BOOLEAN}) {
            columns.add(new ColumnDefinition("t", "c", type, Charsets.DEFAULT_COLLATION));
        }
        Object[] row = {"é", null, Timestamp.valueOf("2024-02-29 13:14:15.5"), true};
        MemoryPacketStream text = new MemoryPacketStream();
        PacketWriter.writeRowValues(text, new ResultRow(columns, row, false), -1, StandardCharsets.UTF_8);
        assertEquals("02c3a9" + "fb" + "1a" + hex.formatHex("2024-02-29 13:14:15.500000".getBytes(StandardCharsets.UTF_8)) + "0131",
                hex.formatHex(text.toByteArray()));
        // Binary: header 0, null bitmap (column 1 is bit 3), then the values that are not NULL.
        MemoryPacketStream binary = new MemoryPacketStream();
        PacketWriter.writeRowValues(binary, new ResultRow(columns, row, true), -1, StandardCharsets.UTF_8);
        assertEquals("00" + "08" + "02c3a9" + "0be807021d0d0e0f20a10700" + "01", hex.formatHex(binary.toByteArray()));
    }
}
