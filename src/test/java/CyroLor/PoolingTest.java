/*
 * Checks the driver's connection pool against a local SalesforceStandIn server by counting the
 * logins the server records. Each test builds a pooled URL, opens and closes connections in a set
 * order, and asserts the login count: a connection handed back and lent again adds no login, while
 * an expired lifetime or a second live connection adds one. The size limit and wait timeout are
 * checked by timing a blocked connect, and by a thread that frees the only pooled connection while
 * the main thread waits for it.
 */
package CyroLor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import standin.SalesforceStandIn;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Connection pooling: with UseConnectionPooling=true closed connections go back to a pool and are
 * lent again, logged in.
 */
class PoolingTest {
    // A stand-in of its own gives each test its own pool and login count.
    private final SalesforceStandIn standIn = SalesforceStandIn.start(0, "stubs/org.xml");
    /**
     * Field initialisers run in order, so standIn has started and knows its port before the URL is
     * built from it; port 0 at start lets getPort report the port the server actually took.
     */
    private final String url = "jdbc:financialforce:AuthScheme=Basic;User=admin@example.com;Password=Secret123;SecurityToken=TOKEN42;"
            + "LoginURL=http://127.0.0.1:" + standIn.getPort() + "/services/Soap/c/66.0;UseConnectionPooling=true;";

    PoolingTest() throws Exception {
    }

    @AfterEach
    void stop() {
        // JUnit makes a new instance for each test, so this stops that test's own server.
        standIn.stop();
    }

    private static int accounts(Connection connection) throws SQLException {
        // Asserts a row came back before reading it; the stub org answers 7 in these tests.
        ResultSet rs = connection.createStatement().executeQuery("SELECT COUNT(*) FROM Account");
        assertTrue(rs.next());
        return rs.getInt(1);
    }

    @Test
    void connectionsOpenedAndClosedInTurnReuseOneLogin() throws Exception {
        for (int i = 0; i < 3; i++) {
            try (Connection connection = DriverManager.getConnection(url)) {
                assertEquals(7, accounts(connection));
            }
        }
        // Three turns: the first connect logs in, and the next two borrow the closed connection
        // from the pool, so one login.
        assertEquals(1, standIn.getLogins());
        // Without pooling each connection logs in.
        try (Connection connection = DriverManager.getConnection(url.replace("UseConnectionPooling=true;", ""))) {
            // The URL without the pooling option opens a fresh session, which raises the count to
            // 2.
            accounts(connection);
        }
        assertEquals(2, standIn.getLogins());
    }

    @Test
    void poolMaxSizeIsHonouredWithPoolWaitTime() throws Exception {
        String pooled = url + "PoolMaxSize=1;PoolWaitTime=1;";
        Connection first = DriverManager.getConnection(pooled);
        long start = System.currentTimeMillis();
        // With PoolMaxSize=1 and first still open, this connect waits PoolWaitTime=1 second for a
        // free slot and then fails, so at least 1000 ms pass.
        SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection(pooled));
        assertTrue(System.currentTimeMillis() - start >= 1000);
        assertEquals("No connection of the pool came free within PoolWaitTime (1 seconds); PoolMaxSize is 1.", e.getMessage());
        // SQLState class 08 is the standard connection-exception class.
        assertEquals("08004", e.getSQLState());

        // A connection closed while another waits is lent to it.
        String waiting = url + "PoolMaxSize=1;PoolWaitTime=10;";
        // The final count of 2 is first's login plus this one; second below borrows held's session
        // instead of logging in.
        Connection held = DriverManager.getConnection(waiting);
        Thread closer = new Thread(() -> {
            try {
                // The 300 ms delay lets the main thread reach its blocking connect before the only
                // connection is returned.
                Thread.sleep(300);
                held.close();
            } catch (Exception ignored) {
                // the test fails on the wait below
            }
        });
        closer.start();
        try (Connection second = DriverManager.getConnection(waiting)) {
            assertEquals(7, accounts(second));
            // second could only be lent once held was back in the pool.
            assertTrue(held.isClosed());
        }
        closer.join();
        first.close();
        assertEquals(2, standIn.getLogins());
    }

    @Test
    void aConnectionPastConnectionLifeTimeIsClosedAndReplaced() throws Exception {
        String pooled = url + "ConnectionLifeTime=1;";
        try (Connection connection = DriverManager.getConnection(pooled)) {
            accounts(connection);
        }
        // 1100 ms passes the 1-second ConnectionLifeTime, so the pooled connection is dropped and
        // the next connect logs in again.
        Thread.sleep(1100);
        try (Connection connection = DriverManager.getConnection(pooled)) {
            accounts(connection);
        }
        assertEquals(2, standIn.getLogins());
    }

    @Test
    void aRefusedLoginFailsTheConnectAndLeavesNoConnectionInThePool() throws Exception {
        // PoolMaxSize=1 with PoolWaitTime=0 means that if the failed attempt kept a slot, the
        // second attempt would fail at once with the pool-wait error instead of INVALID_LOGIN.
        String refused = url.replace("Password=Secret123", "Password=wrong") + "PoolMaxSize=1;PoolWaitTime=0;";
        for (int i = 0; i < 2; i++) {
            SQLException e = assertThrows(SQLException.class, () -> DriverManager.getConnection(refused));
            assertTrue(e.getMessage().contains("INVALID_LOGIN"), e.getMessage());
        }
    }
}
