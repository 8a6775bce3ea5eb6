/*
 * Turns each NV21 frame and its FrameMetadata into a Firebase image and runs the on-device text
 * recognizer on it. When the result arrives, the overlay's graphics are replaced with one
 * TextGraphic per recognized word, and then the whole result goes to the listener. The
 * mIsProcessing flag lets only one frame be in recognition at a time: it is set before recognition
 * starts and cleared by either the success or the failure listener. stop closes the recognizer.
 */
package elvirio.flatocrextractor.components.ocr;

import android.util.Log;

import androidx.annotation.Nullable;

import elvirio.flatocrextractor.cameraScan.FrameMetadata;
import elvirio.flatocrextractor.cameraScan.GraphicOverlay;
import elvirio.flatocrextractor.cameraScan.TextGraphic;

import com.google.firebase.ml.common.FirebaseMLException;
import com.google.firebase.ml.vision.FirebaseVision;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import com.google.firebase.ml.vision.common.FirebaseVisionImageMetadata;
import com.google.firebase.ml.vision.text.FirebaseVisionText;
import com.google.firebase.ml.vision.text.FirebaseVisionTextRecognizer;

import java.nio.ByteBuffer;

/**
 * Recognizes the text of camera frames on the device, one frame at a time, draws it over the
 * preview and hands it to the results listener.
 */
public class TextRecognitionProcessor {

    private static final String TAG = TextRecognitionProcessor.class.getName();

    private final FirebaseVisionTextRecognizer mDetector;
    private ResultsDetectorListener mResultsDetectorListener;
    // Frames that arrive while one is being recognized are skipped.
    private boolean mIsProcessing;

    public TextRecognitionProcessor() {
        mDetector = FirebaseVision.getInstance().getOnDeviceTextRecognizer();
    }

    public void setResultsDetectorListener(@Nullable ResultsDetectorListener pResultsDetectorListener) {
        mResultsDetectorListener = pResultsDetectorListener;
    }

    public void process(ByteBuffer data, FrameMetadata frameMetadata, GraphicOverlay graphicOverlay) throws FirebaseMLException {
        // Frames that arrive while a recognition is pending are dropped rather than queued, so the
        // overlay shows the most recently finished frame.
        if (mIsProcessing) {
            return;
        }
        mIsProcessing = true;

        // Width and height are the unrotated preview size, and the rotation is the quarter-turn
        // count that CameraSource computed to make the frame upright.
        FirebaseVisionImageMetadata metadata = new FirebaseVisionImageMetadata.Builder()
                .setFormat(FirebaseVisionImageMetadata.IMAGE_FORMAT_NV21)
                .setWidth(frameMetadata.getWidth())
                .setHeight(frameMetadata.getHeight())
                .setRotation(frameMetadata.getRotation())
                .build();

        mDetector.processImage(FirebaseVisionImage.fromByteBuffer(data, metadata))
                .addOnSuccessListener(results -> {
                    // Cleared first, so frames are accepted again as soon as this result arrives.
                    mIsProcessing = false;
                    // Old boxes are removed, so the overlay shows only the words of this frame.
                    graphicOverlay.clear();
                    for (FirebaseVisionText.TextBlock block : results.getTextBlocks()) {
                        for (FirebaseVisionText.Line line : block.getLines()) {
                            for (FirebaseVisionText.Element element : line.getElements()) {
                                graphicOverlay.add(new TextGraphic(graphicOverlay, element));
                            }
                        }
                    }
                    if (mResultsDetectorListener != null) {
                        mResultsDetectorListener.onSuccess(results);
                    }
                })
                .addOnFailureListener(e -> {
                    // Without clearing the flag here too, one failure would block every later
                    // frame.
                    mIsProcessing = false;
                    Log.w(TAG, "Text detection failed.", e);
                });
    }

    public void stop() {
        mDetector.close();
    }

    /**
     * Receives the text recognized in each frame.
     */
    public interface ResultsDetectorListener {
        void onSuccess(FirebaseVisionText detectedText);
    }
}
