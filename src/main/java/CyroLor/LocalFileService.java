/*
 * Gives read-only input streams on files of the local file system, found by path string, and their
 * last-modified times in milliseconds since the epoch.
 */
package CyroLor;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The files of this machine.
 */
final class LocalFileService implements FileService {
    @Override
    public long lastModified(String path) throws IOException {
        return Files.getLastModifiedTime(Paths.get(path)).toMillis();
    }

    @Override
    public InputStream open(String path, String mode, boolean create) throws IOException {
        // Any mode but "r" fails here, before the path is resolved, so create never makes a file
        // for a mode that is refused.
        if (!"r".equals(mode)) {
            throw new IOException("Files are opened here for reading only, not in mode " + mode + ".");
        }
        Path file = Paths.get(path);
        // With create, a missing file is made empty, so the stream opened next reads no bytes
        // instead of failing on the absent file.
        if (create && !Files.exists(file)) {
            Files.createFile(file);
        }
        return Files.newInputStream(file);
    }

    @Override
    public String toString() {
        return "the local file service";
    }
}
