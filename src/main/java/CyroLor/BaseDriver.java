package CyroLor;

import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Set;

/**
 * Shared part of the driver: its registration and the check of connection property names.
 */
abstract class BaseDriver {
    /**
     * DriverManager creates the driver through META-INF/services and uses the instance that
     * registers here.
     */
    protected BaseDriver() throws SQLException {
        // A subclass must implement java.sql.Driver, or this cast throws ClassCastException while
        // the driver is built.
        DriverManager.registerDriver((Driver) this);
    }

    /**
     * Fails for a name that is not in the known set; lowerKey is already normalised.
     */
    protected void addKnownProperty(Set<String> known, String lowerKey) throws SQLException {
        // The match is exact, so the set must hold the names in their normalised form.
        if (!known.contains(lowerKey)) {
            throw ConnectionUtil.toSQLException(new SfException("connect", "The connection property '" + lowerKey + "' is not recognized. Prefix the URL with novalidation: to pass it anyway."));
        }
    }
}
