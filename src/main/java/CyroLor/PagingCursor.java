package CyroLor;

/**
 * A cursor that fetches an object's rows one page at a time, such as PagedResultSet. An operation
 * that finds one in its context builds each page's query from the page token (rows@next).
 */
interface PagingCursor {
}
