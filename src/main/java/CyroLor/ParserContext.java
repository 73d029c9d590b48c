package CyroLor;

/**
 * Takes the encrypted content of a TrailerElement as it is parsed, so the node need not hold it.
 */
interface ParserContext {
    /**
     * Receives the encrypted content bytes of an element as the parser reads them.
     */
    void onContent(byte[] octets);
}
