package CyroLor;

/**
 * STMT_SEND_LONG_DATA: a piece of a parameter's value, kept for the next execution. MySQL sends
 * no reply, not even for an unknown statement.
 */
final class ReturnHandler extends CommandHandler {
    private final ValueStore statements;

    ReturnHandler(ProtocolServer server, ClientSession session, ValueStore statements) {
        super(server, session);
        this.statements = statements;
    }

    @Override
    public CommandResult handle(Command command) throws Exception {
        PacketInputStream reader = command.getReader();
        // The id and parameter are read even for an unknown statement; its data is then dropped.
        PreparedStatementInfo info = statements.find(reader.readInt32());
        int parameter = reader.readShort();
        if (info != null) {
            info.appendLongData(parameter, reader.readBytes(reader.remaining()));
        }
        // This command has no reply, whether or not the statement was found.
        return null;
    }
}
