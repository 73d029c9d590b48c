/*
 * Runs the driver against a local Salesforce server built from stubs/org.xml and checks that
 * Attachment.Body reads and writes as bytes. One connection, opened before all tests and closed
 * after them, is shared by every test. body() selects an attachment by Name and returns its result
 * set already on the row, so each insert is checked by reading the row back.
 */
package CyroLor;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.SalesforceStandIn;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Binary values: Salesforce's base64 fields read and written as bytes through the value handlers.
 */
class BinaryValueTest {
    /**
     * Edge bytes for the round trip: zero, 0xFF and a newline among plain letters.
     */
    private static final byte[] BYTES = {0, 1, 2, (byte) 0xFF, '\n', 'z'};
    private static SalesforceStandIn standIn;
    private static Connection connection;

    @BeforeAll
    static void connect() throws Exception {
        standIn = SalesforceStandIn.start(0, "stubs/org.xml");
        // Basic login against the local server's SOAP endpoint, on the port the server reports.
        connection = DriverManager.getConnection("jdbc:financialforce:AuthScheme=Basic;User=admin@example.com;Password=Secret123;"
                + "SecurityToken=TOKEN42;LoginURL=http://127.0.0.1:" + standIn.getPort() + "/services/Soap/c/66.0;");
    }

    @AfterAll
    static void stop() throws Exception {
        connection.close();
        standIn.stop();
    }

    private static ResultSet body(String name) throws Exception {
        PreparedStatement select = connection.prepareStatement("SELECT Body FROM Attachment WHERE Name = ?");
        select.setString(1, name);
        ResultSet rs = select.executeQuery();
        // Fails the test when no attachment has the name, so callers read column 1 at once.
        assertTrue(rs.next());
        return rs;
    }

    @Test
    void bodyOfAnAttachmentReadsAsBytes() throws Exception {
        ResultSet rs = body("quote.txt");
        // The base64 Body field is typed as LONGVARBINARY.
        assertEquals(Types.LONGVARBINARY, rs.getMetaData().getColumnType(1));
        try (InputStream in = rs.getBinaryStream(1)) {
            assertEquals("Quote for Acme Energy: 40 service hours at 120.00\n", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // getBytes and getObject give the same decoded bytes.
        assertArrayEquals(rs.getBytes(1), (byte[]) rs.getObject("Body"));
        // The text is the base64 that Salesforce gives.
        assertEquals("UXVvdGUgZm9yIEFjbWUgRW5lcmd5OiA0MCBzZXJ2aWNlIGhvdXJzIGF0IDEyMC4wMAo=", rs.getString(1));
    }

    @Test
    void anInsertWithSetBinaryStreamStoresTheBytes() throws Exception {
        PreparedStatement insert = connection.prepareStatement("INSERT INTO Attachment (ParentId, Name, Body) VALUES (?, ?, ?)");
        insert.setString(1, "001000000000001AAA");
        insert.setString(2, "stream.bin");
        insert.setBinaryStream(3, new ByteArrayInputStream(BYTES));
        assertEquals(1, insert.executeUpdate());
        assertArrayEquals(BYTES, body("stream.bin").getBytes(1));

        // A length reads that many bytes of the stream; setBytes sends the bytes alike.
        insert.setString(2, "part.bin");
        // A length of 3 takes only the first three of the six bytes, 0, 1 and 2, as part.bin shows
        // below.
        insert.setBinaryStream(3, new ByteArrayInputStream(BYTES), 3);
        insert.addBatch();
        insert.setString(2, "bytes.bin");
        insert.setBytes(3, BYTES);
        insert.addBatch();
        // Each batched insert counts one affected row.
        assertArrayEquals(new int[] {1, 1}, insert.executeBatch());
        assertArrayEquals(new byte[] {0, 1, 2}, body("part.bin").getBytes(1));
        assertArrayEquals(BYTES, body("bytes.bin").getBinaryStream(1).readAllBytes());
    }
}
