package CyroLor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;

/**
 * The local side of the file procedures: where an upload's bytes come from, the paths it reads
 * and the Base64 text that Salesforce takes.
 */
final class ContentHelper {
    private ContentHelper() {
    }

    // A path wins over Base64 text, and Base64 text over a stream.
    static ContentSource detectSource(RequestContext context, String base64Data, String path, InputStream stream) throws SfException {
        if (!SettingsUtil.isEmpty(path)) {
            return ContentSource.LocalFile;
        }
        if (!SettingsUtil.isEmpty(base64Data)) {
            return ContentSource.Base64;
        }
        if (stream != null) {
            return ContentSource.Stream;
        }
        // Reached only when none is given, since an empty path or empty text counts as none.
        throw ErrorFactory.missingInput(context, "You must specify either the Base64Data, Title and the FileExtension or the FullPath\\FolderPath to the file.");
    }

    static String resolvePath(String path) {
        // Example: "a/../b.txt" under /work gives /work/b.txt. normalize does not follow links.
        return new File(path).getAbsoluteFile().toPath().normalize().toString();
    }

    static String encodeStream(InputStream stream) throws SfException {
        try {
            // Reads the stream to its end into memory and leaves it open for its owner.
            return Base64.getEncoder().encodeToString(stream.readAllBytes());
        } catch (IOException e) {
            throw ExceptionUtil.wrap(e);
        }
    }

    static String encodeFile(RequestContext context, String path) throws SfException {
        try {
            return Base64.getEncoder().encodeToString(Files.readAllBytes(new File(path).toPath()));
        } catch (IOException e) {
            throw ErrorFactory.missingInput(context, Messages.format("The file '{0}' cannot be read: {1}", path, e.getMessage()));
        }
    }

    // A path that is given must be there for the action to read: a file for FullPath, a folder
    // for FolderPath.
    static void checkPathAccess(ServiceContext connection, String action, String folderPath, String fullPath) throws SfException {
        if (!SettingsUtil.isEmpty(folderPath) && !new File(folderPath).isDirectory()) {
            throw ErrorFactory.invalidInput(Messages.format("{0}: the folder '{1}' does not exist.", action, folderPath));
        }
        if (!SettingsUtil.isEmpty(fullPath) && !new File(fullPath).canRead()) {
            throw ErrorFactory.invalidInput(Messages.format("{0}: the file '{1}' does not exist or cannot be read.", action, fullPath));
        }
    }

    static void validatePaths(RequestContext context, String folderPath, String fullPath) throws SfException {
        // Either path alone, or neither, passes.
        if (!SettingsUtil.isEmpty(folderPath) && !SettingsUtil.isEmpty(fullPath)) {
            throw ErrorFactory.invalidInput("Specify either FullPath or FolderPath, not both.");
        }
    }

    // The files of the folder, by name; its sub-folders are left alone.
    static String[] listFiles(String folderPath) throws SfException {
        // listFiles gives null when the folder is missing or cannot be listed.
        File[] files = new File(folderPath).listFiles(File::isFile);
        if (files == null || files.length == 0) {
            throw ErrorFactory.invalidInput(Messages.format("The folder '{0}' has no files to upload.", folderPath));
        }
        // File sorts by path name, so the upload order is the same on every run.
        Arrays.sort(files);
        String[] paths = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            paths[i] = files[i].getPath();
        }
        return paths;
    }
}
