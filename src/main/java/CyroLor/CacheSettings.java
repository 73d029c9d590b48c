package CyroLor;

/**
 * Process-wide cache settings: the directory of relative cache paths, given by the Java system
 * property CyroLor.cacheDirectory. Without it there are none.
 */
final class CacheSettings {
    private final String directory;

    private CacheSettings(String directory) {
        this.directory = directory;
    }

    static CacheSettings instance() {
        // The property is read again on every call. An unset or empty value yields null, so
        // callers check for null first.
        String directory = SettingsUtil.getSetting("CyroLor.cacheDirectory", null);
        return SettingsUtil.isEmpty(directory) ? null : new CacheSettings(directory);
    }

    String getDirectory() {
        return directory;
    }
}
