package CyroLor;

/**
 * Writes the values of a Bulk API batch: as the SOAP calls take them, a null as no value, and a
 * CSV value quoted when it needs to be.
 */
final class BulkBatchWriter {
    private final ValueFormatter formatter;
    private final ApiVersion version;

    BulkBatchWriter(ServiceContext connection, ApiVersion version) {
        this.formatter = new ValueFormatter(connection);
        this.version = version;
    }

    // ZIP_XML and ZIP_CSV batches (a zip file of request.txt) go to a Bulk API v1 job; Bulk 2.0
    // takes CSV data only.
    void enableCompression(String endpoint) throws SfException {
        // Needs a v1 writer and an endpoint under /services/async/.
        if (version != ApiVersion.BULK_API_V1 || endpoint == null || !endpoint.contains("/services/async/")) {
            throw new SfException(Messages.format("Batches of type ZIP_XML or ZIP_CSV go to a Bulk API v1 job, not to {0} at {1}: set BulkAPIContentType to CSV.",
                    version, endpoint), "0A000", 0);
        }
    }

    String formatRelationValue(String value) {
        // An empty relation value is treated as no value.
        return SettingsUtil.isEmpty(value) ? null : value;
    }

    String formatValue(Column column, String value) {
        return value == null ? null : formatter.format(column, value);
    }

    // A value in double quotes is a CSV value already.
    boolean isEscaped(String value) {
        // A length above 1 keeps a lone quote character from counting as quoted.
        return value.length() > 1 && value.startsWith("\"") && value.endsWith("\"");
    }
}
