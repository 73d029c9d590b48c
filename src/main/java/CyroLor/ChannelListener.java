package CyroLor;

/**
 * Receives the plain data that came in on a channel.
 */
interface ChannelListener {
    /**
     * Only the length bytes starting at offset are this call's data.
     */
    void onReceive(byte[] buffer, int offset, int length);
}
