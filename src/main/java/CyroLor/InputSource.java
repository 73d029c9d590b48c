package CyroLor;

/**
 * Takes the text that a reader decodes from the bytes of a response, piece by piece.
 */
public interface InputSource {
    /**
     * The piece is the length chars of chars that start at offset; it may be called many times per
     * response.
     */
    void onText(char[] chars, int offset, int length) throws Exception;
}
