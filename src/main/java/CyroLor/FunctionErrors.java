package CyroLor;

/**
 * Errors of the SQL functions. The message is already localized by the caller; args fill its
 * placeholders, if it has any left.
 */
final class FunctionErrors {
    static SfException createError(String source, String message, Object[] args) {
        // Placeholders still left in message are filled from args.
        String text = Messages.format(message, args);
        return new SfException(source, text);
    }

    static String localize(String text) {
        return Messages.get(text);
    }

    static String localizeFormat(String pattern, Object[] args) {
        return Messages.format(pattern, args);
    }
}
