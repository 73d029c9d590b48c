package CyroLor;

/**
 * What an operation outside the SQL path ended with: a status (0 when it did its work) and the
 * values it gives, if any.
 */
public final class Result {
    final int status;
    final RecordMap values;

    private Result(int status, RecordMap values) {
        this.status = status;
        this.values = values;
    }

    public static final class Builder {
        private final MessageLogger log;
        private final RecordMap values;
        private int status;

        // values may be null: the operation gives none.
        public Builder(MessageLogger log, RecordMap values) {
            this.log = log;
            this.values = values;
        }

        /**
         * A builder whose status is never set builds status 0, the success value.
         */
        public Builder setStatus(int status) {
            this.status = status;
            return this;
        }

        // A status other than 0 is logged, so that a failure is seen.
        public Result build() {
            // A null logger only skips the log; the status is still kept in the result.
            if (status != 0 && log != null) {
                log.log(1, Log.GENERAL, "The operation ended with status " + status + ".");
            }
            return new Result(status, values);
        }
    }
}
