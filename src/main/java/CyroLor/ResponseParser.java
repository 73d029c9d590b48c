package CyroLor;

/**
 * Takes the bytes of a response as they arrive.
 */
public interface ResponseParser {
    /**
     * Only length bytes from offset are data; one call may hold just part of a response.
     */
    void parse(byte[] data, int offset, int length) throws Exception;
}
