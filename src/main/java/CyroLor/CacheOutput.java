package CyroLor;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Passes a script's raw output on and keeps a copy; closing it stores the copy in the cache file
 * and gives the context its own stream back. The context's stream itself stays open.
 */
final class CacheOutput extends FilterOutputStream {
    private final ByteArrayOutputStream copy = new ByteArrayOutputStream();
    private final CacheOptions options;
    private final RequestContext ctx;

    CacheOutput(OutputStream out, CacheOptions options, RequestContext ctx) {
        super(out);
        this.options = options;
        this.ctx = ctx;
    }

    @Override
    public void write(int b) throws IOException {
        // The copy only records bytes that the underlying stream accepted without throwing.
        out.write(b);
        copy.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
        copy.write(b, off, len);
    }

    @Override
    public void close() throws IOException {
        try {
            // Flushed so that everything passed on has reached the context's stream before the
            // stream is handed back.
            out.flush();
            Path target = Paths.get(options.path);
            // A bare file name has no parent, and then no directories are created.
            if (target.getParent() != null) {
                Files.createDirectories(target.getParent());
            }
            Files.write(target, copy.toByteArray());
        } finally {
            // This runs even when writing the cache file fails, so the context always gets its
            // stream back. Here out is flushed but never closed.
            ctx.attach(out);
        }
    }
}
