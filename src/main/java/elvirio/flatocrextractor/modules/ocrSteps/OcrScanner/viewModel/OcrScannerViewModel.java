/*
 * Drives extraction from recognized text in two phases: a DocumentTypeDetector gets each result
 * until it reports a type, then an Extractor built by ExtractorFactory for the current side gets
 * them. The sides to scan are queued by type, front then rear for CREDENTIAL and front alone
 * otherwise, and each side's output is merged into one map. Progress goes to the view through
 * LiveData: type detected, half-way for CREDENTIAL, a request for the credential photo, an
 * unidentified document, and the final JSON string with the document type added.
 */
package elvirio.flatocrextractor.modules.ocrSteps.OcrScanner.viewModel;

import android.app.Application;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import elvirio.flatocrextractor.R;
import elvirio.flatocrextractor.enums.DocumentSide;
import elvirio.flatocrextractor.enums.DocumentType;
import elvirio.flatocrextractor.enums.Field;
import elvirio.flatocrextractor.extractor.extractorUtils.DocumentTypeDetector;
import elvirio.flatocrextractor.extractor.extractorUtils.Extractor;
import elvirio.flatocrextractor.extractor.extractorUtils.ExtractorFactory;
import elvirio.flatocrextractor.utils.AndroidUtils;
import elvirio.flatocrextractor.utils.SingleLiveEvent;

import com.google.firebase.ml.vision.text.FirebaseVisionText;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;

public class OcrScannerViewModel extends AndroidViewModel {
    private static final String TAG = OcrScannerViewModel.class.getName();

    /**
     * Plain MutableLiveData, so an observer that registers later still gets the latest JSON value.
     */
    private MutableLiveData<String> mExtractionComplete;
    private MutableLiveData<String> mHalfExtractionComplete;
    private SingleLiveEvent<String> mOnDocumentTypeDetectedEvent;
    private MutableLiveData<String> mUnidentifiedDocument;
    private DocumentType mDocumentType;
    /**
     * Construction time in milliseconds, used only for the elapsed-time log line.
     */
    private long mExtractionTime;
    private DocumentTypeDetector mDocumentTypeDetector;
    private ExtractorFactory mExtractorFactory;
    private Extractor<FirebaseVisionText, Map<String, String>> mExtractor;
    /**
     * Output merged across all scanned sides, plus values added through addExtraData.
     */
    private Map<String, String> mOutputData;
    /**
     * Sides still to scan; the head is the next one.
     */
    private Deque<DocumentSide> mPendingDocumentSides;
    private DocumentSide mDocumentSide;
    /**
     * Fires when the credential photo is needed; the fragment ignores the string it carries.
     */
    private MutableLiveData<String> dialogCreate;

    public OcrScannerViewModel(@NonNull Application application) {
        super(application);

        mDocumentType = DocumentType.UNDEFINED;
        mExtractionComplete = new MutableLiveData<>();
        mHalfExtractionComplete = new SingleLiveEvent<>();
        mUnidentifiedDocument = new SingleLiveEvent<>();
        mOnDocumentTypeDetectedEvent = new SingleLiveEvent<>();
        mDocumentTypeDetector = new DocumentTypeDetector();
        mExtractorFactory = new ExtractorFactory();
        mPendingDocumentSides = new ArrayDeque<>();
        mOutputData = new ArrayMap<>();
        mExtractionTime = System.currentTimeMillis();
        dialogCreate = new SingleLiveEvent<>();

        // Registered in the constructor so detection works from the first frame.
        registerDocumentTypeDetectorListener(mDocumentTypeDetector);
    }

    public LiveData<String> observeDialogCreate(){
        return dialogCreate;
    }

    public LiveData<String> observeExtractionComplete() {
        return mExtractionComplete;
    }

    public LiveData<String> observeHalfExtractionComplete() {
        return mHalfExtractionComplete;
    }

    public LiveData<String> observeUnidentifiedDocumentEvent() {
        return mUnidentifiedDocument;
    }

    public LiveData<String> observeOnDocumentTypeDetectedEvent() {
        return mOnDocumentTypeDetectedEvent;
    }

    public void processDetectionResult(FirebaseVisionText detectedText) {
        // Results reach the extractor only after a type is known and an extractor was created;
        // until then they go to the detector.
        if(mDocumentType != DocumentType.UNDEFINED && mExtractor != null) {
            mExtractor.process(detectedText);
        } else {
            mDocumentTypeDetector.process(detectedText);
        }
    }

    public void stopExtraction() {
        // The null checks are needed because onCleared sets both references to null.
        if(mDocumentTypeDetector != null) {
            mDocumentTypeDetector.stopExtraction();
        }

        if(mExtractor != null) {
            mExtractor.stopExtraction();
        }
    }

    public void continueExtraction(){
        // pollFirst gives null on an empty queue, which setupDocumentExtractor accepts as a
        // nullable side.
        mDocumentSide = getPendingSide();
        setupDocumentExtractor(mDocumentType, mDocumentSide);
    }

    public void completedExtraction(){
        // Called by the fragment once the credential photo path has been added.
        processCompletedExtractionResult(mOutputData);
    }

    public void addExtraData(String key, String value){
        // A key that already exists is overwritten.
        mOutputData.put(key, value);
    }

    @Override
    protected void onCleared() {
        mExtractor = null;
        mDocumentTypeDetector = null;
    }

    private void registerDocumentTypeDetectorListener(DocumentTypeDetector documentTypeDetector) {
        documentTypeDetector.registerDocumentTypeDetectorListener(new DocumentTypeDetector.DocumentTypeDetectorListener() {
            @Override
            public void onDocumentTypeDetected(DocumentType documentType) {
                // The caption message is sent first, then the detector is unregistered so it
                // doesn't report again.
                mOnDocumentTypeDetectedEvent.setValue(getApplication().getString(R.string.extracting_data));

                documentTypeDetector.unregisterDocumentTypeDetectorListener();

                mDocumentType = documentType;
                // The sides are queued before continueExtraction polls the first one.
                setPendingDocumentSides(mDocumentType);
                continueExtraction();
            }

            @Override
            public void onDocumentTypeDetectionStop() {
                documentTypeDetector.unregisterDocumentTypeDetectorListener();

                // Detection stopped without finding a type, so the scan ends as unidentified.
                mUnidentifiedDocument.setValue(getApplication().getString(R.string.unidentified_document));
            }
        });
    }

    private void setupDocumentExtractor(DocumentType documentType, @Nullable DocumentSide documentSide){
        mExtractor = mExtractorFactory.create(documentType, documentSide);

        // No extractor exists for this type (DHC), so the scan ends as an unidentified document.
        if (mExtractor == null) {
            mUnidentifiedDocument.setValue(getApplication().getString(R.string.unidentified_document));
            return;
        }
        // A listener is registered only when the factory returned an extractor.
        registerExtractionListener(mExtractor);
    }

    private void registerExtractionListener(Extractor<FirebaseVisionText, Map<String, String>> extractor) {
        extractor.registerExtractionListener(outputData -> {
            // Detaches from this extractor before merging; the next side gets a new extractor and
            // listener through continueExtraction.
            extractor.removeExtractionListener();
            // If both sides produce the same key, the later side's value wins.
            mOutputData.putAll(outputData);

            // Integer division drops the remainder, so 12500 ms logs as 12 seconds.
            Log.e(TAG, "Extraction time: " + (System.currentTimeMillis() - mExtractionTime)/1000 + " seconds.");

            // For CREDENTIAL after the front side the queue still holds REAR (size 1), so the
            // half-way event fires; after REAR the size is 0 and the photo dialog is requested;
            // other types complete at once.
            if(getPendingSides() > 0 && mDocumentType == DocumentType.CREDENTIAL) {
                mHalfExtractionComplete.setValue(getApplication().getString(R.string.push_start_when_ready));
            } else if (mDocumentType == DocumentType.CREDENTIAL) {
                dialogCreate.setValue("CREDENTIAL");
            } else {
                processCompletedExtractionResult(mOutputData);
            }
        });
    }

    private void processCompletedExtractionResult(Map<String, String> outputData) {
        // The document type is added before serializing and replaces any value already under that
        // key.
        outputData.put(Field.DOCUMENT_TYPE.name(), mDocumentType.name());

        String data = AndroidUtils.toOcrJsonResponse(outputData);
        mExtractionComplete.setValue(data);
    }

    private DocumentSide getPendingSide(){
        return mPendingDocumentSides.pollFirst();
    }

    private int getPendingSides(){
        return mPendingDocumentSides.size();
    }

    private void setPendingDocumentSides(DocumentType documentType){
        // push inserts at the head, so pushing REAR and then FRONT leaves [FRONT, REAR] and FRONT
        // is polled first.
        if(documentType == DocumentType.CREDENTIAL) {
            mPendingDocumentSides.push(DocumentSide.REAR);
            mPendingDocumentSides.push(DocumentSide.FRONT);
        } else {
            mPendingDocumentSides.push(DocumentSide.FRONT);
        }
    }
}
