package CyroLor;

/**
 * One entry of a directory listing: its full name.
 */
final class FileEntry {
    final String name;

    /**
     * The name is kept as given; nothing here checks it for null or empty.
     */
    FileEntry(String name) {
        this.name = name;
    }
}
