package CyroLor;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The driver's catalogs, which the remoting server's clients see as databases.
 */
final class CatalogRegistry {
    private final List<String> names = new ArrayList<String>();

    /**
     * The catalogs are read once, here, so catalogs added later are not seen.
     */
    CatalogRegistry(DatabaseMetaData metaData) throws SQLException {
        try (ResultSet catalogs = metaData.getCatalogs()) {
            while (catalogs.next()) {
                names.add(catalogs.getString("TABLE_CAT"));
            }
        }
    }

    // The catalog's own name, in any case, or null when the driver has no such catalog.
    String lookup(String name) {
        // The first match wins, so of two names differing only in case, the one listed first is
        // returned.
        for (String catalog : names) {
            if (catalog.equalsIgnoreCase(name)) {
                return catalog;
            }
        }
        return null;
    }
}
