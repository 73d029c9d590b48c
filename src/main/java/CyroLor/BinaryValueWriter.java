/*
 * Picks the binary form of a value from its MySQL type and writes it to the packet stream. The
 * value is cast to the Java type that form needs, so a value of another type throws
 * ClassCastException. Any type without its own case is written as length-prefixed text in the
 * given charset.
 */
package CyroLor;

import java.nio.charset.Charset;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;

/**
 * Writes one value of a binary result row (the reply to a prepared statement's execution) in
 * the form its MySQL type takes. A NULL value is marked in the row's bitmap and writes nothing.
 */
final class BinaryValueWriter {
    private BinaryValueWriter() {
    }

    static void write(int mysqlType, PacketOutputStream out, Charset charset, int column, ResultRow row)
            throws Exception {
        Object value = row.getValue(column);
        if (value == null) {
            return;
        }
        switch (mysqlType) {
            case ColumnDefinition.TINY:
                // A Boolean becomes 1 or 0, and any other value is narrowed to its low byte by
                // writeByte.
                out.writeByte(value instanceof Boolean ? ((Boolean) value ? 1 : 0) : ((Number) value).intValue());
                break;
            case ColumnDefinition.LONG:
                out.writeInt32(((Number) value).intValue());
                break;
            case ColumnDefinition.LONGLONG:
                out.writeLong(((Number) value).longValue());
                break;
            case ColumnDefinition.DOUBLE:
                // A DOUBLE goes out as the 8 bytes of its IEEE 754 bit pattern.
                out.writeLong(Double.doubleToLongBits(((Number) value).doubleValue()));
                break;
            case ColumnDefinition.DATE:
                // The length byte counts what follows: 2 bytes of year, then one byte each for
                // month and day.
                out.writeByte(4);
                writeDate(out, ((java.sql.Date) value).toLocalDate());
                break;
            case ColumnDefinition.DATETIME:
                LocalDateTime dateTime = ((Timestamp) value).toLocalDateTime();
                // 11 bytes: 4 of date, 3 of hour, minute and second, and 4 of microseconds.
                out.writeByte(11);
                writeDate(out, dateTime.toLocalDate());
                writeTime(out, dateTime.toLocalTime());
                break;
            case ColumnDefinition.TIME:
                // Not negative, no days.
                out.writeByte(12);
                out.writeByte(0);
                out.writeInt32(0);
                writeTime(out, ((Time) value).toLocalTime());
                break;
            case ColumnDefinition.BLOB:
                byte[] bytes = (byte[]) value;
                // A BLOB is written as its length, as a length-encoded integer, followed by the
                // raw bytes.
                PacketWriter.writeLengthEncodedInteger(out, bytes.length);
                out.write(bytes);
                break;
            default:
                // Any other type is sent as the row's string form, prefixed with its length in the
                // given charset.
                PacketWriter.writeLengthEncodedString(out, row.getString(-1, column), charset);
                break;
        }
    }

    private static void writeDate(PacketOutputStream out, LocalDate date) {
        out.writeInt16(date.getYear());
        out.writeByte(date.getMonthValue());
        out.writeByte(date.getDayOfMonth());
    }

    // Hours, minutes, seconds and microseconds.
    private static void writeTime(PacketOutputStream out, LocalTime time) {
        out.writeByte(time.getHour());
        out.writeByte(time.getMinute());
        out.writeByte(time.getSecond());
        // Nanoseconds are cut to microseconds: 123456789 ns is written as 123456.
        out.writeInt32(time.getNano() / 1000);
    }
}
