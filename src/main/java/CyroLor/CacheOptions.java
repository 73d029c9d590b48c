package CyroLor;

import java.io.File;

/**
 * Where captured output is kept. Output cached under a key goes to a file of that name in the
 * process-wide cache directory, or in the temporary directory.
 */
final class CacheOptions {
    /**
     * The file the captured copy is written to; CacheOutput creates any missing parent directories
     * before writing it.
     */
    final String path;

    // The expiry is FeedCache's to check when it reads a cache; a key cache is not read back, so
    // only the key counts here.
    CacheOptions(String key, int durationMinutes, String priority, String dependency, boolean recurseDependency) {
        CacheSettings settings = CacheSettings.instance();
        // Without a configured cache directory, the key's file goes to the JVM's temporary
        // directory.
        String directory = settings != null ? settings.getDirectory() : System.getProperty("java.io.tmpdir");
        this.path = new File(directory, key).getPath();
    }

    // A relative path is taken as CacheUtil.resolvePath takes it.
    CacheOptions(String path, RequestContext ctx) {
        this.path = CacheUtil.resolvePath(ctx, path);
    }
}
