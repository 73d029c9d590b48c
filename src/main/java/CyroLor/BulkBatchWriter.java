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

    // A ZIP batch is a binary body, and the driver's HTTP requests send text only.
    void enableCompression(String endpoint) throws SfException {
        throw new SfException(Messages.format("Bulk API batches of type ZIP_XML or ZIP_CSV (BulkAPIContentType, ZIP_XML by default) are not supported ({0} at {1}): set BulkAPIContentType to XML or CSV.",
                version, endpoint), "0A000", 0);
    }

    String formatRelationValue(String value) {
        return SettingsUtil.isEmpty(value) ? null : value;
    }

    String formatValue(Column column, String value) {
        return value == null ? null : formatter.format(column, value);
    }

    // A value in double quotes is a CSV value already.
    boolean isEscaped(String value) {
        return value.length() > 1 && value.startsWith("\"") && value.endsWith("\"");
    }
}
