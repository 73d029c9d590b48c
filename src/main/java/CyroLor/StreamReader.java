/*
 * Interface for reading ints and bytes from a source, with unread, skip, and end, more-data and
 * closed checks.
 */
package CyroLor;

/**
 * Reader over an input source.
 */
public interface StreamReader
{
	boolean skip(int v) throws Exception;

	int readInt() throws Exception;	

	void unread(int v) throws Exception;

	int readByte() throws Exception;

	boolean hasMore() throws Exception;

	boolean isEof() throws Exception;

	boolean isClosed();
	
}
