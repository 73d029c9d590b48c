package CyroLor;

import java.io.IOException;

/**
 * A file service on another machine, which can also tell files from directories and list them.
 */
interface RemoteFileService extends FileService {
    // "dir" for a directory.
    String getType(String path, String options) throws IOException;

    /**
     * The entries of one directory that pattern selects.
     */
    FileEntry[] listFiles(String directory, String pattern, String options) throws IOException;
}
