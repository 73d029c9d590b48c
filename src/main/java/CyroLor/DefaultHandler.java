package CyroLor;

/**
 * The commands of no handler of their own. PING (a pool's or Connector/J's isValid check) and
 * RESET_CONNECTION answer OK; any other is refused as MySQL refuses an unknown command.
 */
final class DefaultHandler extends CommandHandler {
    /**
     * MySQL protocol command bytes: COM_PING is 0x0E and COM_RESET_CONNECTION is 0x1F.
     */
    private static final int PING = 14;
    private static final int RESET_CONNECTION = 31;

    DefaultHandler(ProtocolServer server, ClientSession session) {
        super(server, session);
    }

    @Override
    public CommandResult handle(Command command) throws Exception {
        if (command.getCommand() == PING || command.getCommand() == RESET_CONNECTION) {
            return new OkResult(session, new OkPacket(0, 0, 0, ""), false);
        }
        // Error 1047 with state 08S01 is the code MySQL itself sends for an unknown command.
        throw new ServerError(1047, "08S01", Messages.get("Unknown command"));
    }
}
