package CyroLor;

/**
 * A cursor that reads its rows page by page, each page asked for with the token that the page
 * before it gave.
 */
interface PagingCursor {
    String getNextToken() throws Exception;

    /**
     * Stores a token that a page gave, for asking for the page after it.
     */
    void addToken(String token);
}
