package CyroLor;

/**
 * Takes the bytes a StreamingEncoder produces.
 */
interface ByteSink {
    /**
     * Takes len bytes of buf, starting at offset.
     */
    void write(byte[] buf, int offset, int len) throws Exception;
}
