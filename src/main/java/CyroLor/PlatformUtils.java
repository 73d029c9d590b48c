package CyroLor;

/**
 * The platform helpers, beside the settings helpers that they share.
 */
class PlatformUtils extends SettingsUtil {
    /**
     * The platform as the property tables name it: "Win32NT", "MacOSX" or "Unix".
     */
    static String getPlatformName() {
        String os = System.getProperty("os.name", "").toLowerCase();
        if (os.startsWith("windows")) {
            return "Win32NT";
        }
        return os.startsWith("mac") ? "MacOSX" : "Unix";
    }

    // A platform matches the family that begins its name.
    static boolean matches(String family, String platform) {
        return platform.regionMatches(true, 0, family, 0, family.length());
    }

    // The UTF-8 text of bytes.
    static String toStr(byte[] bytes) {
        return new String(bytes, java.nio.charset.StandardCharsets.UTF_8);
    }
}
