package CyroLor;

/**
 * What an error says: its message and the driver's code for it.
 */
final class ErrorInfo {
    private final String message;
    private final int code;

    ErrorInfo(String message) {
        this(message, 0);
    }

    private ErrorInfo(String message, int code) {
        this.message = message;
        this.code = code;
    }

    String getMessage() {
        return message;
    }

    int getCode() {
        return code;
    }

    static final class Builder {
        private String message;
        private int code;

        Builder code(int code) {
            this.code = code;
            return this;
        }

        Builder message(String message) {
            this.message = message;
            return this;
        }

        ErrorInfo build() {
            return new ErrorInfo(message, code);
        }
    }

    SfException toException() {
        return new SfException(message, null, code);
    }
}
