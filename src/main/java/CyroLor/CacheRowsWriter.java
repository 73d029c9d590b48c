package CyroLor;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Vector;

/**
 * Writes a script's records to its cache file.
 */
final class CacheRowsWriter {
    private CacheRowsWriter() {
    }

    // The file is written beside its place and then moved there, so a reader never sees half of it.
    static void writeRowsTo(RequestContext ctx, Vector rows, String path) throws IOException {
        File file = new File(path);
        if (file.getParentFile() != null) {
            // The result of mkdirs is not checked, so a missing directory shows up when the part
            // file is opened.
            file.getParentFile().mkdirs();
        }
        File part = new File(path + ".part");
        try (OutputStream out = Files.newOutputStream(part.toPath())) {
            RowWriter writer = new RowWriter(out);
            for (Object row : rows) {
                // Every row must be a RecordMap. Any other element throws ClassCastException
                // before the move, and the .part file stays behind.
                writer.writeRow((RecordMap) row, false);
            }
            writer.flush();
        }
        // REPLACE_EXISTING lets a new write take the place of an older cache file.
        Files.move(part.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
