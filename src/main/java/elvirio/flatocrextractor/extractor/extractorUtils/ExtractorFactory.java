package elvirio.flatocrextractor.extractor.extractorUtils;

import androidx.annotation.Nullable;

import elvirio.flatocrextractor.enums.DocumentSide;
import elvirio.flatocrextractor.enums.DocumentType;
import elvirio.flatocrextractor.extractor.cfe.CfeVoucherExtractor;
import elvirio.flatocrextractor.extractor.credential.CredentialExtractor;
import elvirio.flatocrextractor.extractor.credential.RearCredentialExtractor;
import elvirio.flatocrextractor.extractor.gas.GasExtractor;
import elvirio.flatocrextractor.extractor.telmex.TelmexExtractor;
import elvirio.flatocrextractor.extractor.waterProof.WaterProofExtractor;

import com.google.firebase.ml.vision.text.FirebaseVisionText;

import java.util.Map;

/**
 * Reach this factory to create other extractors.
 */
public class ExtractorFactory {

    /**
     * Create an extractor based on document type.
     *
     * @param pDocType DocumentType.
     *
     * @return Extractor
     */
    public Extractor<FirebaseVisionText, Map<String, String>> create(DocumentType pDocType) {
        // A null pDocType throws NullPointerException from the switch. DHC and UNDEFINED give
        // null, so callers must check the result.
        switch (pDocType) {
            case CFE:
                return new CfeVoucherExtractor();
            case TELMEX:
                return new TelmexExtractor();
            case DHC:
                return null;
            case GAS:
                return new GasExtractor();
            case WATERPROOF:
                return new WaterProofExtractor();
            case CREDENTIAL:
                return new CredentialExtractor();
            case UNDEFINED:
            default:
                return null;
        }
    }

    /**
     * Create an extractor based on document type.
     *
     * @param pDocumentType {@link DocumentType}
     * @param pDocumentSide {@link DocumentSide}
     * @return Extractor which infof will be {{@link FirebaseVisionText} containing the ocr.
     */
    @Nullable
    public Extractor<FirebaseVisionText, Map<String, String>> create(DocumentType
                                                                             pDocumentType, DocumentSide pDocumentSide) {
        Extractor<FirebaseVisionText, Map<String, String>> extractor = null;
        // A null side counts as the front. For the back, only a credential has an extractor; every
        // other type gives null.
        if (pDocumentSide == null || pDocumentSide == DocumentSide.FRONT) {
             extractor = this.create(pDocumentType);
        } else if (pDocumentType == DocumentType.CREDENTIAL) {
             extractor = new RearCredentialExtractor();
        }
        return extractor;
    }
}
