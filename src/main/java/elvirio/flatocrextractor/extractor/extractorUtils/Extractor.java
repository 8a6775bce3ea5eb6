package elvirio.flatocrextractor.extractor.extractorUtils;

/**
 * Extracts required data from an input data.
 *
 * @param <I> Input data.
 * @param <O> Output data.
 */
public abstract class Extractor<I, O>{

    /**
     * Only one listener is held at a time; registering again replaces the earlier one.
     */
    protected ExtractionListener<O> mExtractionListener;

    public void registerExtractionListener(ExtractionListener<O> pExtractionListener) {
        mExtractionListener = pExtractionListener;
    }

    public void removeExtractionListener() {
        mExtractionListener = null;
    }

    /**
     * Extract required data.
     */
    public abstract void process(I pInputData);

    /**
     * Stops extraction by closing callbacks and processes but preserving available
     * extracted information.
     */
    public void stopExtraction() {}

    /** Extraction events. */
    public interface ExtractionListener<O> {

        /** Reports successful extraction data. */
        void onExtractionCompleted(O pData);

        /**
         * Upon error.
         */
        default void onExtractionError(Throwable t){};
    }
}
