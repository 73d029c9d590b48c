package CyroLor;

import java.io.IOException;

/**
 * An error while a CMS stream is read, with its numeric code.
 */
class StreamException extends IOException {
    /**
     * Kept apart from the message so callers can test it.
     */
    final int code;

    StreamException(int code, String message) {
        super(message);
        this.code = code;
    }
}
