package CyroLor;

/**
 * Sees the plain data a tunnel sends, by connection.
 */
interface TunnelMonitor {
    /**
     * Gets buffer[offset, offset + length) of the named connection's plain data.
     */
    void onData(String connection, byte[] buffer, int offset, int length);
}
