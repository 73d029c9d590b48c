package CyroLor;

/**
 * Names the property table of each product that may prefix the driver URL. Index 0 is the
 * driver's own table; this build has no other products.
 */
final class ProductRegistry {
    static final String[] productNames = {"jdbc"};

    private ProductRegistry() {
    }

    // A fresh cursor per call, because the caller walks it to the end.
    static PropertyDefinitions findDefinitions(String product) {
        // Case-insensitive, so "JDBC" matches too; any other product gives null.
        if (productNames[0].equalsIgnoreCase(product)) {
            return new PropertyDefinitions(ConnectionPropertyMetadata7.instance.getProperties());
        }
        return null;
    }
}
