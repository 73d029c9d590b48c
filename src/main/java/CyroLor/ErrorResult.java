package CyroLor;

/**
 * An error reply.
 */
final class ErrorResult extends CommandResult {
    private final ServerError error;

    ErrorResult(ClientSession session, ServerError error) {
        super(session);
        this.error = error;
    }

    @Override
    byte[] toPackets() {
        return PacketWriter.errorPacket((byte) 1, error, session.getCharset());
    }
}
