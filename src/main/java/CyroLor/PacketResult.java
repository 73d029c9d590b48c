package CyroLor;

/**
 * A reply whose packets PacketWriter has already built: a field list, a prepared statement's
 * description.
 */
final class PacketResult extends CommandResult {
    private final byte[] packets;

    PacketResult(ClientSession session, byte[] packets) {
        super(session);
        this.packets = packets;
    }

    @Override
    byte[] toPackets() {
        // The same array every time, not a copy; changing it changes every later reply.
        return packets;
    }
}
