package CyroLor;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The result files that the download workers of one Bulk query save while it reads them: a
 * folder of its own in TemporaryDirectory (or the system's temporary folder), which close
 * deletes with what is left in it.
 */
final class FileStore {
    private final Path folder;
    private final AtomicInteger count = new AtomicInteger();
    private StatementHandle statement;

    private FileStore(Path folder) {
        this.folder = folder;
    }

    // statement is the statement the query runs for; its fetched pages count the saved files.
    static FileStore open(ServiceContext connection, StatementHandle statement) throws SfException {
        // An empty or missing TemporaryDirectory falls back to the java.io.tmpdir system property.
        String base = connection.get("TemporaryDirectory");
        try {
            Path parent = SettingsUtil.isEmpty(base) ? Paths.get(System.getProperty("java.io.tmpdir")) : Paths.get(base);
            // The parent and any missing ancestors are made first, because createTempDirectory
            // needs an existing parent.
            Files.createDirectories(parent);
            // Each store gets a fresh bulk- folder, so two queries never share or overwrite each
            // other's result files.
            FileStore store = new FileStore(Files.createTempDirectory(parent, "bulk-"));
            store.statement = statement;
            return store;
        } catch (IOException e) {
            throw ExceptionUtil.wrap(e, Messages.format("No folder for the Bulk results could be made in {0}: {1}", base, e.getMessage()));
        }
    }

    // Saves the text and gives the id of its file.
    String save(String text) throws SfException {
        // The counter is atomic because several download workers save at once; ids run
        // result-1.csv, result-2.csv and so on.
        String id = "result-" + count.incrementAndGet() + ".csv";
        try {
            Files.write(folder.resolve(id), text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw ExceptionUtil.wrap(e, Messages.format("The Bulk result {0} could not be saved: {1}", id, e.getMessage()));
        }
        if (statement != null) {
            // Each saved file counts as one fetched page of the statement; with no statement
            // nothing is counted.
            statement.pageFetched(0);
        }
        return id;
    }

    // The file's content, or null when there is no such file.
    InputStream openFile(RequestContext context, String id) throws SfException {
        Path file = id == null ? null : folder.resolve(id);
        // An id that resolves outside the folder, such as ../x, or that names no regular file
        // gives null rather than an error.
        if (file == null || !file.normalize().startsWith(folder) || !Files.isRegularFile(file)) {
            return null;
        }
        try {
            return Files.newInputStream(file);
        } catch (IOException e) {
            throw ExceptionUtil.wrap(e, Messages.format("The Bulk result {0} could not be read: {1}", id, e.getMessage()));
        }
    }

    /**
     * A missing file is not an error here.
     */
    void delete(String id) {
        try {
            Files.deleteIfExists(folder.resolve(id));
        } catch (IOException e) {
            // close removes what is left
        }
    }

    void close() throws IOException {
        // Files.list is not recursive, which is enough because save writes only directly into the
        // folder; the folder itself can be deleted only once it is empty.
        try (java.util.stream.Stream<Path> files = Files.list(folder)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.deleteIfExists(file);
            }
        }
        Files.deleteIfExists(folder);
    }
}
