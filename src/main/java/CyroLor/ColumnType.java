package CyroLor;

import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * How the cache database keeps the values of one kind: as text that ResultColumn.parse reads back
 * by the column's type.
 */
enum ColumnType {
    // An instant in ISO 8601, as Salesforce writes its date-times.
    TIMESTAMP(Timestamp.class) {
        @Override
        String encode(Object value) {
            // Instant.toString gives UTC with a trailing Z, whatever the default time zone.
            return ((Timestamp) value).toInstant().toString();
        }
    },
    // Plain notation, which keeps the scale.
    DECIMAL(BigDecimal.class) {
        @Override
        String encode(Object value) {
            // 1E+3 becomes 1000, not 1E+3 as toString writes it.
            return ((BigDecimal) value).toPlainString();
        }
    },
    // Any other value by its text: dates, numbers, booleans, text and base64 data.
    TEXT(Object.class) {
        @Override
        String encode(Object value) {
            return value.toString();
        }
    };

    private final Class<?> valueClass;

    ColumnType(Class<?> valueClass) {
        this.valueClass = valueClass;
    }

    boolean accepts(Object value) {
        // A null value is accepted by none of the types.
        return valueClass.isInstance(value);
    }

    abstract String encode(Object value);
}
