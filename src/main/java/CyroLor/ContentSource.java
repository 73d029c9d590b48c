package CyroLor;

/**
 * Where the bytes of an upload come from: a local file (FullPath, or a file of FolderPath),
 * Base64 text (Base64Data) or a stream given to the procedure (Content).
 */
enum ContentSource {
    /**
     * detectSource chooses in this order: path, then Base64, then stream.
     */
    LocalFile,
    Base64,
    Stream
}
