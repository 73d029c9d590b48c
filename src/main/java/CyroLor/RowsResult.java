/*
 * Holds a result set read up front and turns it into the packets of a MySQL-protocol result set
 * reply. read copies the column metadata and every row out of a JDBC ResultSet; toPackets then
 * writes a header packet with the column count, one field packet per column, an EOF, one packet
 * per row encoded through ResultRow in text or binary form, and a closing EOF, all joined into one
 * byte array.
 */
package CyroLor;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A result set reply: the column count, the column definitions, EOF, the rows (text for a query,
 * binary for an executed prepared statement), EOF.
 */
final class RowsResult extends CommandResult {
    // The status of every EOF: autocommit.
    private static final int STATUS = 2;

    private final ColumnList<ColumnDefinition> columns;
    private final List<Object[]> rows;
    private final boolean binary;

    RowsResult(ClientSession session, ColumnList<ColumnDefinition> columns, List<Object[]> rows, boolean binary) {
        super(session);
        this.columns = columns;
        this.rows = rows;
        this.binary = binary;
    }

    // Reads the whole result, so that the statement can be closed before the reply is sent.
    static RowsResult read(ClientSession session, ResultSet rs, boolean binary) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        ColumnList<ColumnDefinition> columns = new ColumnList<ColumnDefinition>();
        for (int i = 1; i <= md.getColumnCount(); i++) {
            // Columns are named by their label, so a select-list alias is what the client sees,
            // and each one carries the session's collation.
            columns.add(new ColumnDefinition(md.getTableName(i), md.getColumnLabel(i), md.getColumnType(i),
                    session.getCollation()));
        }
        List<Object[]> rows = new ArrayList<Object[]>();
        while (rs.next()) {
            Object[] row = new Object[columns.size()];
            for (int i = 0; i < row.length; i++) {
                // getObject keeps the driver's Java type, which ResultRow later uses to choose how
                // each value is written.
                row[i] = rs.getObject(i + 1);
            }
            rows.add(row);
        }
        return new RowsResult(session, columns, rows, binary);
    }

    @Override
    byte[] toPackets() throws Exception {
        Charset charset = session.getCharset();
        String schema = session.getState().currentDatabase;
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        MemoryPacketStream packet = new MemoryPacketStream();
        // Each packet takes the next sequence number, starting at 1: with 2 columns and 3 rows,
        // the header is 1, the fields are 2 and 3, the EOF is 4, the rows are 5 to 7 and the
        // closing EOF is 8.
        int sequence = 1;
        reply.write(PacketWriter.resultSetHeaderPacket(packet, (byte) sequence++, columns.size(), null));
        // One packet stream is reused for every packet and is reset after its bytes are copied
        // into the reply.
        packet.reset();
        for (ColumnDefinition column : columns) {
            reply.write(PacketWriter.fieldPacket(packet, (byte) sequence++, column, schema, false, charset));
            packet.reset();
        }
        reply.write(PacketWriter.eofPacket(packet, (byte) sequence++, 0, STATUS, false));
        packet.reset();
        // One string writer, built for the session's charset, serves every row.
        PacketWriter.LengthPrefixedStringWriter strings = new PacketWriter.LengthPrefixedStringWriter(charset);
        for (Object[] row : rows) {
            PacketWriter.writeRowValuesWithWriter(packet, new ResultRow(columns, row, binary), -1, charset, strings);
            reply.write(PacketWriter.packetWithHeader(packet, (byte) sequence++));
            packet.reset();
        }
        // The closing EOF uses the current sequence number without incrementing it, since no
        // packet follows.
        reply.write(PacketWriter.eofPacket(packet, (byte) sequence, 0, STATUS, false));
        return reply.toByteArray();
    }
}
