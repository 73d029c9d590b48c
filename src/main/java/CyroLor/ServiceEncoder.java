package CyroLor;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The bytes that an input value stands for: mode 1, the text itself in UTF-8; mode 2, the content
 * of the file that it names.
 */
final class ServiceEncoder {
    private ServiceEncoder() {
    }

    static byte[] encode(RequestContext context, String value, int mode) throws SfException {
        // Any mode other than 2, and not only mode 1, is taken as text.
        if (mode != 2) {
            return value.getBytes(StandardCharsets.UTF_8);
        }
        try {
            // A relative path is resolved against the process's working directory; the whole file
            // is read into memory.
            return Files.readAllBytes(Paths.get(value));
        } catch (IOException e) {
            throw new SfException("ServiceEncoder", "Could not read the file " + value + ": " + e.getMessage());
        }
    }
}
