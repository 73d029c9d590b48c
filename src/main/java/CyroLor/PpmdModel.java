package CyroLor;

/**
 * STAND-IN. A plain placeholder for the PPMd (variant I) model, which would outgrow its caller
 * and which no served package encodes. It allocates nothing and can only end a stream: when input
 * is waiting, encode fails, so PpmdEncoder reports its coding error.
 */
class PpmdModel {
    PpmdModel() {
    }

    // A real model would size its context tree from these.
    PpmdModel(int order, int memMB) {
    }

    boolean allocate(long size) {
        // Always true, whatever the size, since nothing is allocated.
        return true;
    }

    /** Returns 1: the stream is done. */
    int encode(Source source, RangeEncoder encoder) {
        // Any waiting input fails here; only a source with nothing waiting ends the stream.
        if (source.waiting() > 0) {
            throw new UnsupportedOperationException("PPMd coding is not included: PpmdModel is a stand-in.");
        }
        return 1;
    }

    /** The input of one encode call: the coder's waiting bytes, or none at the end. */
    class Source {
        private final CompressionCoder coder;

        Source(CompressionCoder coder) {
            this.coder = coder;
        }

        /**
         * The end-of-stream source: waiting always gives 0.
         */
        Source() {
            this(null);
        }

        int waiting() {
            // The unread bytes lie between bufferPos and bufferEnd: 10 and 14 give 4.
            return coder == null ? 0 : coder.bufferEnd - coder.bufferPos;
        }
    }
}
