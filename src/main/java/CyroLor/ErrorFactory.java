package CyroLor;

/**
 * Makes the driver's errors, each with the SQL state of its kind.
 */
final class ErrorFactory {
    private ErrorFactory() {
    }

    /**
     * No SQL state is given here, unlike the other makers.
     */
    static SfException create(String message) {
        return new SfException("driver", message);
    }

    // An input value that the operation cannot take.
    static SfException invalidInput(String message) {
        // The SQL state 22023 marks an invalid parameter value.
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
        // operationFailed and columnNotWritable share HY000, so the state alone cannot tell them
        // apart.
        return new SfException(message, "HY000", 0);
    }

    static SfException columnNotWritable(String pattern, String column) {
        return new SfException(Messages.format(pattern, column), "HY000", 0);
    }

    // Members for the procedures with their own code.

    static SfException format(String pattern, Object... args) {
        // Like create, this sets no SQL state.
        return create(Messages.format(pattern, args));
    }

    // A required input that was not given, by its name.
    static SfException missingValue(RequestContext context, String name) {
        // The input name appears quoted in the message.
        return missingInput(context, Messages.format("The '{0}' input attribute must be specified.", name));
    }

    // Inputs that were not given, as the message says.
    static SfException missingInput(RequestContext context, String message) {
        return new SfException(message, "07002", 0);
    }

    // What the operation does not do, as the message says.
    static SfException unsupported(String message) {
        return new SfException(message, "HYC00", 0);
    }
}
