package CyroLor;

/**
 * Makes the driver's errors, each with the SQL state of its kind.
 */
final class ErrorFactory {
    private ErrorFactory() {
    }

    static SfException create(String message) {
        return new SfException("driver", message);
    }

    // An input value that the operation cannot take.
    static SfException invalidInput(String message) {
        return new SfException(message, "22023", 0);
    }

    // An error to be raised later, or chained with others (ExceptionUtil.chain).
    static ErrorInfo of(String message) {
        return new ErrorInfo(message);
    }

    // Errors of the writes.

    static SfException invalidColumn(String message) {
        return new SfException(message, "42S22", 0);
    }

    static SfException invalidPropertyUsage(String pattern, String value) {
        return new SfException(Messages.format(pattern, value), "HY024", 0);
    }

    static SfException operationFailed(String message) {
        return new SfException(message, "HY000", 0);
    }

    static SfException columnNotWritable(String pattern, String column) {
        return new SfException(Messages.format(pattern, column), "HY000", 0);
    }
}
