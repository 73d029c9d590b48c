package CyroLor;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;

/**
 * Writes values as the SOAP API takes them: dates as yyyy-MM-dd, date-times in ISO 8601 with a
 * zone, booleans as true or false. A date-time written without a zone is GMT, or the local time
 * of this machine when the connection sets ConvertDatetimeToGMT.
 */
final class ValueFormatter {
    private final ServiceContext connection;

    ValueFormatter(ServiceContext connection) {
        this.connection = connection;
    }

    // The text of a value for the column; a value of no known column stays as it is.
    String format(Column column, String text) {
        if (column == null || SettingsUtil.isEmpty(text)) {
            return text;
        }
        String value = text.trim();
        switch (column.getDataType()) {
            case BOOLEAN:
                // Only 1 and true, in any case, give true; any other text gives false.
                return String.valueOf(value.equals("1") || value.equalsIgnoreCase("true"));
            case DATE:
                // A longer value with a dash at index 4 is cut to its first ten characters,
                // yyyy-MM-dd.
                return value.length() > 10 && value.charAt(4) == '-' ? value.substring(0, 10) : value;
            case DATETIME:
                // Text not in yyyy-MM-dd[ hh:mm[:ss[.fraction]]] form passes unchanged.
                if (!value.matches("\\d{4}-\\d\\d-\\d\\d([ T]\\d\\d:\\d\\d(:\\d\\d(\\.\\d+)?)?)?")) {
                    return value;
                }
                // A bare date is taken as midnight; a space before the time is read as T.
                LocalDateTime time = value.length() == 10 ? LocalDateTime.parse(value + "T00:00:00") : LocalDateTime.parse(value.replace(' ', 'T'));
                // With ConvertDatetimeToGMT the text is local time of this machine; otherwise it
                // is already UTC.
                ZoneId zone = connection.getBoolean("ConvertDatetimeToGMT", false) ? ZoneId.systemDefault() : ZoneOffset.UTC;
                // Instant.toString writes UTC, ending in Z.
                return time.atZone(zone).toInstant().toString();
            default:
                // Other types keep the original, untrimmed text.
                return text;
        }
    }

    // The value that the statement gives the field, as text.
    String formatField(FieldEntry field) throws Exception {
        // Fields that assign no value give null.
        if (!(field instanceof FieldAssignment)) {
            return null;
        }
        // Evaluated with no result columns and no row.
        Object value = ((FieldAssignment) field).getValue().evaluate(new EvaluationContext(new ResultColumn[0], null, null));
        return ValueConverter.toText(value, null);
    }
}
