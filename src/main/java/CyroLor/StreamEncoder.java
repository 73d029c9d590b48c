package CyroLor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * A gzip codec for text over java.util.zip: decode takes the Base64 of a gzip member (of raw
 * deflate data with the option set) and returns the text inside, read as UTF-8.
 */
class StreamEncoder {
    /**
     * These codes go into every CodecException: BAD_SETTING for a refused setter value, BAD_DATA
     * for input that does not decode.
     */
    private static final int BAD_SETTING = 100;
    private static final int BAD_DATA = 101;

    /** Set by the owner around its setup calls; each setting applies at once either way. */
    boolean initializing;

    private final ResultSink sink;
    private boolean raw;
    private String name = "";

    // owner is the object the sink's events are about; the codec needs nothing from it.
    StreamEncoder(ResultSink sink, Object owner) {
        this.sink = sink;
    }

    /** true: the data is raw deflate, without the gzip wrapper. */
    void setOption(boolean raw) {
        this.raw = raw;
    }

    /** Only "": the codec does not encrypt. */
    void setKey(String key) throws CodecException {
        if (!key.isEmpty()) {
            throw new CodecException(BAD_SETTING, "Encrypted data is not supported.");
        }
    }

    /** The entry's name in the events. */
    void setName(String name) {
        this.name = name;
    }

    // Decoding reads any comment and level; these two are checked as gzip takes them.
    void setComment(String comment) throws CodecException {
        // gzip ends its comment field at the first zero byte, so a zero inside would cut the
        // comment short.
        if (comment.indexOf('\0') >= 0) {
            throw new CodecException(BAD_SETTING, "A gzip comment cannot hold a zero character.");
        }
    }

    void setLevel(int level) throws CodecException {
        // Deflate's levels run from 0, no compression, to 9.
        if (level < 0 || level > 9) {
            throw new CodecException(BAD_SETTING, "The level must be 0 to 9.");
        }
    }

    String decode(String text) throws CodecException {
        try {
            InputStream packed = new ByteArrayInputStream(Base64.getMimeDecoder().decode(text));
            // Inflater(true) reads deflate data with no zlib header or checksum. The whole output
            // is held in memory.
            byte[] data = (raw ? new InflaterInputStream(packed, new Inflater(true)) : new GZIPInputStream(packed)).readAllBytes();
            sink.onData(data, name, data.length, 100);
            // Invalid UTF-8 sequences become replacement characters rather than an error.
            return new String(data, StandardCharsets.UTF_8);
        } catch (IOException | IllegalArgumentException e) {
            throw new CodecException(BAD_DATA, "Error decoding data: " + e);
        }
    }
}
