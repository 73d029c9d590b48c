package CyroLor;

/**
 * What a value handler is given besides the value: the count of bytes to read from a stream, as
 * setBinaryStream's length gives it; -1 reads to the end.
 */
final class HandlerOptions {
    /**
     * A long, as setBinaryStream's long overload takes it, so lengths past the int range fit.
     */
    final long length;

    HandlerOptions(long length) {
        this.length = length;
    }
}
