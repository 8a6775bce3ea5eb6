/*
 * Guesses which kind of document is in view by matching each OCR text block against fixed
 * substring lists. Results go through its own DocumentTypeDetectorListener; the inherited
 * extraction listener methods throw. Every block that matches fires a callback, so one frame can
 * report several types, and stopExtraction only forwards a stop notice.
 */
package elvirio.flatocrextractor.extractor.extractorUtils;

import elvirio.flatocrextractor.enums.DocumentType;

import com.google.firebase.ml.vision.text.FirebaseVisionText;

import java.util.List;

public class DocumentTypeDetector extends Extractor<FirebaseVisionText, String> {

    /**
     * Lists are tried in declaration order in getDocumentType, so a block matching several lists
     * gets the earliest type; matching is case-sensitive, which is why lowercase "cfe" is listed
     * on its own.
     */
    private static final String[] CFE_PATTERNS = new String[]{
            "CFE",
            "cfe",
            "comision federal de electricidad, comisi\u00f3 federal de electricidad, CFE370814-QI0"
    };
    /**
     * Short entries such as "DH" match inside longer words, for example "ADHESIVO", so this list
     * claims such blocks before the TELMEX, GAS, WATERPROOF and CREDENTIAL lists are tried.
     */
    private static final String[] DHC_PATTERNS = new String[]{
            "DHC900607 TZ3",
            "Desarrollos Hidraulicos de Cancun",
            "Desarrollos Hidr\u00e1ulicos de Cancun",
            "Desarrollos Hidraulicos",
            "Desarrollos Hidraulicos",
            "DHC",
            "DH",
            "DESARROLLOS HIDRAULICOS",
            };
    private static final String[] TELMEX_PATTERNS = new String[]{
            "TELEFONOS DE MEXICO",
            "TME840315KT6",
            "TELMEX"
    };
    private static final String[] GAS_PATTERNS = new String[]{
            "Compa\u00f1\u00eda Mexicana de Gas",
            "MEXICANA DE GAS",
            "ENGIE",
            "NATGASMEX"
    };
    /**
     * The first entry only matches when the block keeps the line break between its two lines.
     */
    private static final String[] WATERPROOF_PATTERNS = new String[]{
            "DERECHOS POR EL\nSUMINISTRO DE AGUA",
            "Sistema Municipal de Agua Potable y Alcantarillado",
            "Nombre y Domicilio:",
            "DIRECCION F\u00cdSICA",
            "AGUA"
    };
    /**
     * Checked last; "INE" also matches inside words such as "LINEA" when no earlier list matched.
     */
    private static final String[] CREDENTIAL_PATTERNS = new String[]{
            "INSTITUTO NACIONAL ELECTORAL",
            "CREDENCIAL PARA VOTAR",
            "INE"
    };

    private DocumentTypeDetectorListener mDocumentTypeDetectorListener;
    /**
     * Holds the result for the last block of the most recent frame, which may be null.
     */
    private DocumentType mDocumentType;

    public DocumentTypeDetector() {
    }

    @Override
    public void process(FirebaseVisionText pInputData) {
        List<FirebaseVisionText.TextBlock> textBlockList = pInputData.getTextBlocks();
        for (FirebaseVisionText.TextBlock textBlock : textBlockList) {
            // A null result for a later block overwrites an earlier match in this field but cannot
            // undo a callback already made.
            mDocumentType = getDocumentType(textBlock.getText());
            if (mDocumentType != null && mDocumentTypeDetectorListener != null)
                mDocumentTypeDetectorListener.onDocumentTypeDetected(mDocumentType);
        }
    }

    @Override
    public void registerExtractionListener(ExtractionListener<String> pExtractionListener) {
        // Detection results go only to the listener set by registerDocumentTypeDetectorListener,
        // so the generic Extractor listener is refused.
        throw new UnsupportedOperationException("Not allow to add ExtractionListener.");
    }

    @Override
    public void removeExtractionListener() {
        throw new UnsupportedOperationException("Not allow call this method.");
    }

    public void registerDocumentTypeDetectorListener(DocumentTypeDetectorListener pDocumentTypeDetectorListener) {
        mDocumentTypeDetectorListener = pDocumentTypeDetectorListener;
    }

    public void unregisterDocumentTypeDetectorListener() {
        // After clearing, process still classifies blocks but reports nothing.
        mDocumentTypeDetectorListener = null;
    }

    /**
     * Return a {@link elvirio.flatocrextractor.enums.DocumentType} based on
     * pattern matching approach.
     *
     * @param pBlocks text that will be processed.
     * @return DocumentType, or null if no pattern matches.
     */
    private DocumentType getDocumentType(String pBlocks) {
        for (String cfePattern : CFE_PATTERNS) {
            if (pBlocks.contains(cfePattern)) {
                return DocumentType.CFE;
            }
        }
        for (String dhcPattern : DHC_PATTERNS) {
            if (pBlocks.contains(dhcPattern)) {
                return DocumentType.DHC;
            }
        }
        for (String telmexPattern : TELMEX_PATTERNS) {
            if (pBlocks.contains(telmexPattern)) {
                return DocumentType.TELMEX;
            }
        }
        for (String gasPattern : GAS_PATTERNS) {
            if (pBlocks.contains(gasPattern)) {
                return DocumentType.GAS;
            }
        }
        for (String waterProofPattern : WATERPROOF_PATTERNS) {
            if (pBlocks.contains(waterProofPattern)) {
                return DocumentType.WATERPROOF;
            }
        }
        for (String inePattern : CREDENTIAL_PATTERNS) {
            if (pBlocks.contains(inePattern)) {
                return DocumentType.CREDENTIAL;
            }
        }
        return null;
    }

    @Override
    public void stopExtraction() {
        // Only sends the stop notice; the last detected type stays in mDocumentType.
        if (mDocumentTypeDetectorListener != null) {
            mDocumentTypeDetectorListener.onDocumentTypeDetectionStop();
        }
    }

    /**
     * Documents type extractor listener.
     */
    public interface DocumentTypeDetectorListener {

        void onDocumentTypeDetected(DocumentType pDocumentType);

        /**
         * Defaults to a no-op, so implementers only need onDocumentTypeDetected.
         */
        default void onDocumentTypeDetectionStop() {}

    }
}
