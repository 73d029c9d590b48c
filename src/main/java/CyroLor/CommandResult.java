package CyroLor;

/**
 * The reply to a client's command. Its packets are numbered from sequence 1, the command being
 * sequence 0, and are written in the session's character set.
 */
abstract class CommandResult {
    protected final ClientSession session;

    CommandResult(ClientSession session) {
        this.session = session;
    }

    /**
     * The whole reply, packet headers included: the session writes these bytes as they are.
     */
    abstract byte[] toPackets() throws Exception;
}
