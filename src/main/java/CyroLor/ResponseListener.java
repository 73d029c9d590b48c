package CyroLor;

/**
 * Takes the text of a response as it is read, then hears that the response is complete.
 */
public interface ResponseListener {
    /**
     * Only length chars from offset belong to this call; a response may arrive over many calls.
     */
    void write(char[] chars, int offset, int length) throws Exception;

    /**
     * Comes once, after the last write of the response.
     */
    void complete() throws Exception;
}
