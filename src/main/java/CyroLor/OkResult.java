/*
 * Turns an OkPacket into OK reply bytes, adding whether more results follow and the session's
 * charset.
 */
package CyroLor;

/**
 * An OK reply.
 */
final class OkResult extends CommandResult {
    private final OkPacket ok;
    private final boolean moreResults;

    OkResult(ClientSession session, OkPacket ok, boolean moreResults) {
        super(session);
        this.ok = ok;
        this.moreResults = moreResults;
    }

    @Override
    byte[] toPackets() {
        return PacketWriter.okPacket((byte) 1, ok.affectedRows, ok.insertId, ok.warnings, ok.info, moreResults,
                session.getCharset());
    }
}
