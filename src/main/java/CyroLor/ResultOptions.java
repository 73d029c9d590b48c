package CyroLor;

/**
 * How a cursor gives its rows: streaming reports the progress of each page as it arrives.
 */
final class ResultOptions {
    private final boolean streaming;

    /**
     * Fixed at construction; a cursor cannot change between streaming and not.
     */
    ResultOptions(boolean streaming) {
        this.streaming = streaming;
    }

    boolean isStreaming() {
        return streaming;
    }
}
