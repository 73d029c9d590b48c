package CyroLor;

/**
 * Parts of a resource name written as prefix:path/base.ext.
 */
final class NameUtil {
    private NameUtil() {
    }

    // The text before the first colon; empty when there is none.
    static String getPrefix(String name) {
        int colon = name.indexOf(':');
        return colon < 0 ? "" : name.substring(0, colon);
    }

    // The last path segment after the prefix, without its extension.
    static String getBaseName(String name) {
        // With no colon indexOf gives -1, so the whole name is used.
        String base = name.substring(name.indexOf(':') + 1);
        base = base.substring(base.lastIndexOf('/') + 1);
        int dot = base.lastIndexOf('.');
        // Only the last extension goes, so a.tar.gz gives a.tar; a leading dot keeps ".env" whole.
        return dot > 0 ? base.substring(0, dot) : base;
    }
}
