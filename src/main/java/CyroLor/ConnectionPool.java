package CyroLor;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * The connections of one connection string with UseConnectionPooling=true. A closed connection's
 * settings, with their session, wait here to be lent again, so that it does not log in anew. At
 * most PoolMaxSize are open, and a request waits PoolWaitTime seconds for one to come back. One
 * idle for longer than PoolIdleTimeout is closed while more than PoolMinSize are open, and one
 * open for longer than ConnectionLifeTime (0: no limit) is closed. The pool opens its first
 * PoolMinSize connections with QueryRunner, by running the connection test on each.
 */
final class ConnectionPool {
    // Sys_Connect logs in, so a connection that it runs on is open.
    private static final String OPEN_QUERY = "SELECT * FROM Sys_Connect";
    /**
     * Guarded by the class lock, like OWNERS.
     */
    private static final Map<String, ConnectionPool> POOLS = new HashMap<String, ConnectionPool>();
    // The pool of each connection that a pool opened; the settings compare by identity.
    private static final Map<ConnectionSettings, ConnectionPool> OWNERS = new IdentityHashMap<ConnectionSettings, ConnectionPool>();

    /** A connection that waits to be lent, and since when. */
    private static final class Idle {
        final ConnectionSettings connection;
        /**
         * Set when the connection is returned, so idle time counts from its last return.
         */
        final long since = System.currentTimeMillis();

        Idle(ConnectionSettings connection) {
            this.connection = connection;
        }
    }

    private final Hashtable<String, Object> settings;
    private final int maxSize;
    private final int minSize;
    private final long idleTimeout;
    private final long waitTime;
    private final long lifeTime;
    // The most recently returned first.
    private final Deque<Idle> idle = new ArrayDeque<Idle>();
    // When each open connection was opened.
    private final Map<ConnectionSettings, Long> opened = new IdentityHashMap<ConnectionSettings, Long>();

    // The defaults are those of the property table.
    private ConnectionPool(Hashtable<String, Object> settings) {
        this.settings = settings;
        // PoolMaxSize is at least 1 even when set to 0 or less, and PoolMinSize is capped at it:
        // min 5 with max 3 gives 3.
        maxSize = Math.max(1, intSetting("poolmaxsize", 100));
        minSize = Math.min(maxSize, intSetting("poolminsize", 1));
        // Seconds become milliseconds in long arithmetic, so 60 gives 60000 without int overflow.
        idleTimeout = intSetting("poolidletimeout", 60) * 1000L;
        waitTime = intSetting("poolwaittime", 60) * 1000L;
        lifeTime = intSetting("connectionlifetime", 0) * 1000L;
    }

    // The pool of the settings' connection string, made on first use.
    static synchronized ConnectionPool of(Hashtable<String, Object> settings) {
        // TreeMap sorts the keys, so the same settings in any insertion order give one key: {b=2,
        // a=1} becomes "{a=1, b=2}".
        String key = new TreeMap<String, Object>(settings).toString();
        ConnectionPool pool = POOLS.get(key);
        if (pool == null) {
            // A copy, so later changes to the caller's table do not reach the pool.
            pool = new ConnectionPool(new Hashtable<String, Object>(settings));
            POOLS.put(key, pool);
        }
        return pool;
    }

    // A closed connection of a pool goes back to it; other connections have no pool.
    static void release(ConnectionSettings connection) {
        ConnectionPool pool;
        // The class lock is released before giveBack takes the pool's lock, so both are not held
        // together here.
        synchronized (ConnectionPool.class) {
            pool = OWNERS.get(connection);
        }
        if (pool != null) {
            pool.giveBack(connection);
        }
    }

    private int intSetting(String name, int defaultValue) {
        Object value = settings.get(name);
        return SettingsUtil.toInt(value == null ? null : value.toString(), defaultValue);
    }

    /**
     * An idle connection, else a new one while fewer than PoolMaxSize are open, else the first
     * that comes back within PoolWaitTime.
     */
    synchronized ConnectionSettings borrow() throws Exception {
        // This loop ends only once opened reaches minSize, so each run must open a connection in
        // this pool.
        while (opened.size() < minSize) {
            QueryRunner runner = new QueryRunner(this);
            runner.runQuery(OPEN_QUERY);
            if (runner.getError() != null) {
                throw runner.getError();
            }
        }
        // The deadline is fixed once, so each wake-up waits only for what is left of PoolWaitTime.
        long deadline = System.currentTimeMillis() + waitTime;
        while (true) {
            // This runs before lending, so an idle connection past its life time is never handed
            // out.
            closeExpired();
            if (!idle.isEmpty()) {
                // pop takes the most recently returned connection.
                return idle.pop().connection;
            }
            if (opened.size() < maxSize) {
                return open();
            }
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) {
                throw new SfException(Messages.format("No connection of the pool came free within PoolWaitTime ({0} seconds); PoolMaxSize is {1}.",
                        waitTime / 1000, maxSize), "08004", 0);
            }
            // wait releases the lock, so giveBack and close can run; their notifyAll wakes this
            // thread.
            wait(left);
        }
    }

    synchronized ConnectionSettings open() {
        ConnectionSettings connection = new ConnectionSettings(new Hashtable<String, Object>(settings));
        // opened counts both lent and idle connections, and PoolMaxSize is compared with it.
        opened.put(connection, System.currentTimeMillis());
        synchronized (ConnectionPool.class) {
            // The lock order is the pool first, then the class, the same as in close.
            OWNERS.put(connection, this);
        }
        return connection;
    }

    synchronized void giveBack(ConnectionSettings connection) {
        // A connection that this pool has already closed is not taken back.
        if (opened.containsKey(connection)) {
            idle.push(new Idle(connection));
            closeExpired();
            notifyAll();
        }
    }

    synchronized void close(ConnectionSettings connection) {
        opened.remove(connection);
        synchronized (ConnectionPool.class) {
            OWNERS.remove(connection);
        }
        notifyAll();
    }

    // The idle connections past their life time, and those idle too long above PoolMinSize.
    private void closeExpired() {
        long now = System.currentTimeMillis();
        // Starts from the least recently returned connection, which has been idle the longest.
        for (Iterator<Idle> i = idle.descendingIterator(); i.hasNext();) {
            Idle entry = i.next();
            // Life time counts from opening, and idle time counts from the last return.
            boolean old = lifeTime > 0 && now - opened.get(entry.connection) >= lifeTime;
            // opened shrinks as each connection closes, so idle closing stops once minSize remain:
            // with min 1 and three long-idle connections, two close.
            if (old || (opened.size() > minSize && now - entry.since >= idleTimeout)) {
                i.remove();
                close(entry.connection);
            }
        }
    }
}
