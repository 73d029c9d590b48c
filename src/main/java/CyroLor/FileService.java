package CyroLor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Files as the script cache reads them.
 */
interface FileService {
    // Fails when the file does not exist.
    long lastModified(String path) throws IOException;

    // mode "r" reads; create makes a missing file empty first.
    InputStream open(String path, String mode, boolean create) throws IOException;
}
