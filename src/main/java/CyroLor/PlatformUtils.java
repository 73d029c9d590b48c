package CyroLor;

/**
 * The platform helpers, beside the settings helpers that they share.
 */
class PlatformUtils extends SettingsUtil {
    /**
     * The platform as the property tables name it: "Win32NT", "MacOSX" or "Unix".
     */
    static String getPlatformName() {
        // Lower-cased so the prefixes match in any case; a missing property gives Unix.
        String os = System.getProperty("os.name", "").toLowerCase();
        if (os.startsWith("windows")) {
            return "Win32NT";
        }
        return os.startsWith("mac") ? "MacOSX" : "Unix";
    }

    // A platform matches the family that begins its name.
    static boolean matches(String family, String platform) {
        // Case-insensitive prefix test: "win" matches "Win32NT"; a platform shorter than the
        // family never matches.
        return platform.regionMatches(true, 0, family, 0, family.length());
    }

    // Members for the file procedures: the parts of a file name.

    // The name without its folder and extension: /tmp/report.pdf gives report.
    static String getBaseName(String path) {
        String name = new java.io.File(path).getName();
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a leading dot in the name: .profile gives .profile.
        return dot > 0 ? name.substring(0, dot) : name;
    }

    // The extension with its dot (.pdf), or empty when the name has none.
    static String getFileExtension(String path) {
        String name = new java.io.File(path).getName();
        int dot = name.lastIndexOf('.');
        // Only the last dot counts: archive.tar.gz gives .gz; .profile gives "".
        return dot > 0 ? name.substring(dot) : "";
    }

    // An extension without its dot, as Salesforce keeps it: .pdf gives pdf.
    static String normalizeExtension(String extension) {
        // Only one leading dot goes: ..pdf gives .pdf; null stays null.
        return extension == null ? null : extension.replaceFirst("^\\.", "");
    }

    static boolean startsWith(String text, String prefix, boolean ignoreCase) {
        // A null text never matches; a null prefix throws.
        return text != null && text.regionMatches(ignoreCase, 0, prefix, 0, prefix.length());
    }

    // The UTF-8 text of bytes.
    static String toStr(byte[] bytes) {
        return new String(bytes, java.nio.charset.StandardCharsets.UTF_8);
    }
}
