package CyroLor;

import java.io.InputStream;

/**
 * How the value of a column reaches a caller as bytes, and what goes to the server for the bytes
 * that a caller gives. ValueHandlerFactory picks the handler by the column's type.
 */
interface ValueHandler {
    // The bytes of a value of a result, for getBinaryStream and getBytes.
    InputStream toStream(Object value) throws Exception;

    // The value that is sent for the bytes of a stream that a parameter is set to.
    Object fromStream(InputStream in) throws Exception;
}
