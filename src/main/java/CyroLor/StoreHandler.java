package CyroLor;

import java.sql.ResultSet;

/**
 * FIELD_LIST: the columns of a table whose names match a pattern (all of them when none is
 * given), from the driver's metadata, with their default values, then EOF.
 */
final class StoreHandler extends CommandHandler {

    StoreHandler(ProtocolServer server, ClientSession session) {
        super(server, session);
    }

    @Override
    public CommandResult handle(Command command) throws Exception {
        PacketInputStream reader = command.getReader();
        // The table name ends at a zero byte; everything after it, to the end of the packet, is
        // the pattern.
        String table = PacketWriter.readZeroTerminatedString(reader, session.getCharset(), 1);
        String pattern = reader.readString(reader.remaining(), session.getCharset());
        server.log(2, session.getConnectionId(), Command.commandName(command.getCommand()) + " " + table);
        ColumnList<ColumnDefinition> columns = new ColumnList<ColumnDefinition>();
        // JDBC's column pattern "%" matches every name, so an empty pattern lists all the table's
        // columns.
        try (ResultSet rs = server.connection.getMetaData().getColumns(null, null, table, pattern.isEmpty() ? "%" : pattern)) {
            while (rs.next()) {
                columns.add(new ColumnDefinition(table, rs.getString("COLUMN_NAME"), rs.getInt("DATA_TYPE"),
                        session.getCollation()));
            }
        }
        // A table that exists but has no column matching the pattern also reports that the table
        // doesn't exist.
        if (columns.isEmpty()) {
            throw new ServerError(1146, "42S02", Messages.format("Table '{0}' doesn't exist", table));
        }
        return new PacketResult(session, PacketWriter.fieldPackets((byte) 1, columns, false, session.getCharset(), 2));
    }
}
