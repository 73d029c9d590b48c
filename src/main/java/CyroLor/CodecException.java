/*
 * A codec error, with its numeric code.
 */
package CyroLor;

class CodecException extends ComponentException {
    CodecException(int code, String message) {
        super(code, message);
    }
}
