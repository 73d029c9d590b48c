package CyroLor;

import java.io.File;
import java.util.Vector;

/**
 * Paths, keys and lists of the script cache.
 */
final class CacheUtil {
    private CacheUtil() {
    }

    // Keys of this driver's caches start with it.
    static String keyPrefix() {
        return "FinancialForce";
    }

    /**
     * A relative path is taken under the connection's CacheLocation, else under the process-wide
     * cache directory, else under the working directory.
     */
    static String resolvePath(RequestContext ctx, String path) {
        File file = new File(path);
        // An absolute path is used as given.
        if (!file.isAbsolute()) {
            ServiceContext connection = ctx.getAttribute("connection");
            // With no connection attribute there is no CacheLocation, so the process-wide
            // directory is tried next.
            String base = connection == null ? null : connection.get("CacheLocation");
            if (SettingsUtil.isEmpty(base) && CacheSettings.instance() != null) {
                base = CacheSettings.instance().getDirectory();
            }
            // With neither base set, getAbsolutePath resolves the relative path against the
            // working directory.
            if (!SettingsUtil.isEmpty(base)) {
                file = new File(base, path);
            }
        }
        return file.getAbsolutePath();
    }

    // The trimmed, non-empty parts.
    static Vector<String> split(String list, String separator) {
        Vector<String> parts = new Vector<String>();
        // The separator is quoted, so "." or "|" splits literally. An empty list gives an empty
        // Vector.
        for (String part : list.split(java.util.regex.Pattern.quote(separator))) {
            if (!part.trim().isEmpty()) {
                parts.add(part.trim());
            }
        }
        return parts;
    }

    // Marks the cache file as used now, which restarts its duration.
    static void touch(RequestContext ctx, String path) {
        // Resolved the same way as the cache path, so this touches the same file that was written.
        new File(resolvePath(ctx, path)).setLastModified(System.currentTimeMillis());
    }
}
