/*
 * Carries a CodecException unchecked, keeping its message and the exception as cause.
 */
package CyroLor;

public class WrappedCodecException extends WrappedException {
    WrappedCodecException(CodecException cause) {
        super(cause);
    }
}
