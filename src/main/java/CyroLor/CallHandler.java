package CyroLor;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalTime;

/**
 * STMT_EXECUTE: the client's values, in binary form, are set on the driver's statement, which
 * runs; a query answers with binary rows, any other statement with OK. No cursor is opened, so
 * the cursor flags are ignored.
 */
final class CallHandler extends CommandHandler {
    /**
     * This bit is the high one of the two-byte parameter type, and the low byte holds the MySQL
     * type.
     */
    private static final int UNSIGNED = 0x8000;

    private final ValueStore statements;

    CallHandler(ProtocolServer server, ClientSession session, ValueStore statements) {
        super(server, session);
        this.statements = statements;
    }

    @Override
    public CommandResult handle(Command command) throws Exception {
        PacketInputStream reader = command.getReader();
        PreparedStatementInfo info = statements.get(reader.readInt32(), "mysqld_stmt_execute");
        reader.readByte(); // cursor flags
        reader.readInt32(); // iteration count, always 1
        PreparedStatement statement = info.getStatement();
        try {
            int count = info.getParameterCount();
            if (count > 0) {
                // The NULL bitmap holds one bit per parameter, starting from the low bit: 3
                // parameters take 1 byte and 9 take 2.
                byte[] nulls = reader.readBytes((count + 7) / 8);
                int[] types = info.getParameterTypes();
                // The types come with the first execution and when they change.
                if (reader.readByte() == 1) {
                    for (int i = 0; i < count; i++) {
                        // Each type is two bytes: the MySQL type in the low byte and the unsigned
                        // flag in the high one.
                        types[i] = reader.readShort();
                    }
                }
                for (int i = 0; i < count; i++) {
                    // A value sent as long data is not in the packet.
                    byte[] longData = info.getLongData(i);
                    Object value;
                    if (longData != null) {
                        // Long data takes precedence over the NULL bitmap. Binary types keep the
                        // raw bytes, and the others are decoded in the session's charset.
                        value = isBlob(types[i]) ? longData : new String(longData, session.getCharset());
                    } else if ((nulls[i / 8] & (1 << (i % 8))) != 0) {
                        value = null;
                    } else {
                        value = read(reader, types[i]);
                    }
                    // JDBC parameter indexes start at 1.
                    statement.setObject(i + 1, value);
                }
            }
            // execute() is true only when the statement produced a result set.
            if (statement.execute()) {
                return RowsResult.read(session, statement.getResultSet(), true);
            }
            // getUpdateCount is -1 when there is no count, and OK then reports 0 affected rows.
            return new OkResult(session, new OkPacket(Math.max(statement.getUpdateCount(), 0), 0, 0, ""), false);
        } finally {
            // Long data is cleared even when execution fails, so the next execution starts without
            // it.
            info.clearLongData();
        }
    }

    private static boolean isBlob(int type) {
        int mysqlType = type & 0xFF;
        // Only the low byte counts, from 249 up to BLOB.
        return mysqlType >= 249 && mysqlType <= ColumnDefinition.BLOB;
    }

    // One value in the binary form of its MySQL type; 0x8000 in the type marks an unsigned one.
    private Object read(PacketInputStream reader, int type) throws Exception {
        boolean unsigned = (type & UNSIGNED) != 0;
        switch (type & 0xFF) {
            case 6: // NULL
                return null;
            case ColumnDefinition.TINY:
                int tiny = reader.readByte();
                // Casting to byte makes the value signed: 0xFF reads as 255 when unsigned and -1
                // when signed.
                return unsigned ? tiny : (int) (byte) tiny;
            case 2: case 13: // SHORT, YEAR
                int small = reader.readShort();
                return unsigned ? small : (int) (short) small;
            case ColumnDefinition.LONG: case 9: // LONG, INT24
                int number = reader.readInt32();
                // An unsigned 32-bit value can exceed Integer.MAX_VALUE, so it widens to long: -1
                // reads as 4294967295.
                return unsigned ? (Object) Integer.toUnsignedLong(number) : (Object) number;
            case ColumnDefinition.LONGLONG:
                long big = reader.readLong();
                // Only an unsigned value with the top bit set needs BigDecimal: -1 becomes
                // 18446744073709551615. Smaller values stay long.
                return unsigned && big < 0 ? (Object) new BigDecimal(Long.toUnsignedString(big)) : (Object) big;
            case 4: // FLOAT
                // FLOAT is widened to double.
                return (double) Float.intBitsToFloat(reader.readInt32());
            case ColumnDefinition.DOUBLE:
                return Double.longBitsToDouble(reader.readLong());
            case 7: case ColumnDefinition.DATE: case ColumnDefinition.DATETIME: // TIMESTAMP, DATE, DATETIME
                return readDateTime(reader, type & 0xFF);
            case ColumnDefinition.TIME:
                return readTime(reader);
            case 0: case ColumnDefinition.NEWDECIMAL: // DECIMAL, NEWDECIMAL
                // Decimals arrive as length-encoded text, which BigDecimal parses exactly.
                return new BigDecimal(PacketWriter.readLengthEncodedString(reader, session.getCharset()));
            default:
                if (isBlob(type)) {
                    return reader.readBytes((int) PacketWriter.readLengthEncodedInteger(reader));
                }
                return PacketWriter.readLengthEncodedString(reader, session.getCharset());
        }
    }

    // Length, then year, month, day, hour, minute, second and microseconds; the length tells how
    // many of them are given (0, 4, 7 or 11 bytes).
    private static Object readDateTime(PacketInputStream reader, int type) throws Exception {
        int length = reader.readByte();
        if (length == 0) {
            return null;
        }
        // The year takes two bytes, and the month and day one byte each.
        LocalDate date = LocalDate.of(reader.readShort(), reader.readByte(), reader.readByte());
        if (type == ColumnDefinition.DATE) {
            // DATE keeps only the date and skips any time bytes after the first four; a length of
            // 4 skips none.
            reader.readBytes(length - 4);
            return java.sql.Date.valueOf(date);
        }
        // Four bytes give midnight, seven add the clock, and eleven add microseconds.
        LocalTime time = length >= 7 ? readClock(reader, length >= 11) : LocalTime.MIDNIGHT;
        return Timestamp.valueOf(date.atTime(time));
    }

    // Length, then sign, days, hour, minute, second and microseconds (0, 8 or 12 bytes).
    private static Object readTime(PacketInputStream reader) throws Exception {
        int length = reader.readByte();
        if (length == 0) {
            return Time.valueOf(LocalTime.MIDNIGHT);
        }
        // The sign and days are read past, because Time holds only a clock within one day.
        reader.readByte(); // sign
        reader.readInt32(); // days
        return Time.valueOf(readClock(reader, length >= 12));
    }

    private static LocalTime readClock(PacketInputStream reader, boolean micros) throws Exception {
        int hour = reader.readByte();
        int minute = reader.readByte();
        int second = reader.readByte();
        // Microseconds become nanoseconds: 250000 gives 250000000.
        return LocalTime.of(hour, minute, second, micros ? reader.readInt32() * 1000 : 0);
    }
}
