/*
 * Reads the 13-digit OCR number from the back of an ID card. Each frame's words are scanned until
 * one is exactly 13 digits. The map holding it under the OCR key is then reported to the listener
 * on each following frame and on stopExtraction.
 */
package elvirio.flatocrextractor.extractor.credential;

import androidx.collection.ArrayMap;

import elvirio.flatocrextractor.enums.Field;
import elvirio.flatocrextractor.extractor.extractorUtils.Extractor;

import com.google.firebase.ml.vision.text.FirebaseVisionText;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RearCredentialExtractor extends Extractor<FirebaseVisionText, Map<String, String>> {

    /**
     * matches() needs the whole element to be digits, so "1234567890123" is taken but a 14-digit
     * word or "OCR1234567890123" is not.
     */
    private static final String OCR_PATTERN = "\\d{13}";

    private Pattern mPattern;
    private Map<String, String> mData;

    {
        mPattern = Pattern.compile(OCR_PATTERN);
        mData = new ArrayMap<>();
    }

    public RearCredentialExtractor() {
        mData.put(Field.OCR.name(), null);
    }

    @Override
    public void process(FirebaseVisionText pInputData) {
        // The completeness check comes before scanning, so the frame that finds the number does
        // not report it; the next frame does.
        if (!mData.values().contains(null) && mExtractionListener != null) {
            mExtractionListener.onExtractionCompleted(mData);
        } else {
            List<FirebaseVisionText.TextBlock> blocks = pInputData.getTextBlocks();
            for (FirebaseVisionText.TextBlock textBlock : blocks) {
                List<FirebaseVisionText.Line> lines = textBlock.getLines();
                for (FirebaseVisionText.Line line : lines) {
                    List<FirebaseVisionText.Element> words = line.getElements();
                    for (FirebaseVisionText.Element word : words) {
                        Matcher matcher = mPattern.matcher(word.getText());
                        if (matcher.matches()) {
                            // A later match in the same frame overwrites an earlier one.
                            mData.put(Field.OCR.name(), matcher.group(0));
                        }
                    }
                }
            }
        }
    }

    @Override
    public void stopExtraction() {
        if (mExtractionListener != null) {
            mExtractionListener.onExtractionCompleted(mData);
        }
    }
}
