package CyroLor;

/**
 * The driver's user messages. The English text is the key; there are no other locales yet, so
 * the key is the message. Placeholders {0}, {1}... take the arguments as they are: quotes
 * around a placeholder stay in the message.
 */
final class Messages {
    private Messages() {
    }

    static String get(String text) {
        return text;
    }

    static String format(String pattern, Object... args) {
        String text = get(pattern);
        for (int i = 0; i < args.length; i++) {
            // Arguments go in by index, so "{1}" inside the text of argument 0 is itself replaced
            // by argument 1; null becomes "null".
            text = text.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return text;
    }
}
