/*
 * Extracts an address from a stream of OCR frames. Each process call scans the frame's text blocks
 * for one that holds an address keyword and none of the exclusion phrases, and stores all of that
 * block's lines, joined into one string, under the ADDRESS key of mData. ADDRESS starts as null,
 * and that null marks the data as incomplete. Once it holds a value, later process calls skip the
 * scan and hand mData to the inherited listener if one is set. stopExtraction hands mData over at
 * any time, complete or not.
 */
package elvirio.flatocrextractor.extractor.gas;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;

import elvirio.flatocrextractor.enums.Field;
import elvirio.flatocrextractor.extractor.extractorUtils.Extractor;

import com.google.firebase.ml.vision.text.FirebaseVisionText;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GasExtractor extends Extractor<FirebaseVisionText, Map<String, String>> {

    private static final String TAG = GasExtractor.class.getName();
    /**
     * Matching is a plain, case-sensitive substring test, so short keys such as "CP" and "#" match
     * anywhere inside a block, including inside longer words.
     */
    private static final String[] ADDRESS_PATTERNS = new String[]{"C.P", "C.P.", "CP", "PASEO", "PRIV", "ESQ", "#"};
    /**
     * A block holding any of these phrases is never used, even when it also holds an address
     * keyword.
     */
    private static final String[] EXCLUSION_PATTERNS = new String[]{"Parque Via 198. Col. Cuauhtémoc", "Parque Via 198. Col. Cuauhtemoc",
            "Parque Via 198 Col Cuauhtémoc", "Parque Via 198. Col Cuauhtémoc",
            "Parque Vía 198 Col. Cuauhtémoc", "Parque Vía 198 Col. Cuauhtémoc",
            "C.P. 06500 Ciudad De México", "C.P. 06500 Ciudad De Mexico",
            "RFC: TME840315-KT6", "TME840315-KT6", "TELEFONOS DE MEXICO S.A.B. de C.V."};

    /**
     * Keyed by Field names; a null value means that field has not been found yet.
     */
    private Map<String, String> mData;

    public GasExtractor() {
        mData = new ArrayMap<>();
        initKeys();
    }

    private void initKeys() {
        mData.put(Field.ADDRESS.name(), null);
    }

    @Override
    public void process(FirebaseVisionText inputData) {
        // With no listener set, the method does not return here; the scan below then returns early
        // on its own once the address is stored.
        if (isRequiredDataComplete() && mExtractionListener != null) {
            mExtractionListener.onExtractionCompleted(mData);
            return;
        }
        long currentTime = System.nanoTime();
        findAddressBlock(inputData);
        long newCurrentTime = System.nanoTime();
        Log.d(TAG, "Total frame processing time in nanos: " + (newCurrentTime - currentTime));
    }

    @Override
    public void stopExtraction() {
        if (mExtractionListener != null) {
            mExtractionListener.onExtractionCompleted(mData);
        }
    }

    private void findAddressBlock(FirebaseVisionText inputData) {
        if (mData.get(Field.ADDRESS.name()) != null) {
            return;
        }

        List<FirebaseVisionText.TextBlock> textBlockList = inputData.
                getTextBlocks();
        for (int n = 0; n < textBlockList.size(); n++) {
            String textBlockContent = textBlockList.get(n).getText();
            for (String pattern : ADDRESS_PATTERNS) {
                if (!hasExclusionPattern(textBlockContent)
                        && textBlockContent.contains(pattern)) {
                    boolean validBlock = isBlockLengthValid(textBlockList.get(n));
                    if (!validBlock) {
                        // A short matching block is skipped; later blocks in this frame are still
                        // examined.
                        break;
                    }
                    // The scan does not stop after a store, so a later qualifying block in the
                    // same frame overwrites the address and the last one wins.
                    findAddressLine(textBlockList.get(n));
                }
            }
        }

    }

    private boolean hasExclusionPattern(String textBlock) {
        for (String pattern : EXCLUSION_PATTERNS) {
            if (textBlock.contains(pattern)) {
                return true;
            }
        }
        return false;
    }

    private boolean isBlockLengthValid(FirebaseVisionText.TextBlock textBlock) {
        // Two lines minimum; a one-line block that happens to contain a keyword is rejected.
        return (textBlock.getLines().size() >= 2);
    }

    private void findAddressLine(FirebaseVisionText.TextBlock textBlock) {
        // The catch only logs, so ADDRESS stays null and the next frame tries again.
        try {
            List<String> address = findAddressLines(textBlock);
            if (address != null) {
                addData(Field.ADDRESS.name(), listToString(address));
            }
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            Log.w(TAG, "Retrying detect address...");
        }
    }

    private void addData(String key, String data) {
        mData.put(key, data);
    }

    /**
     * Each string is followed by one space, so lines "A" and "B" give "A B " with a trailing
     * space.
     */
    private String listToString(List<String> strings) {
        StringBuilder sb = new StringBuilder();
        for (String s : strings) {
            sb.append(s).append(" ");
        }
        return sb.toString();
    }

    /**
     * Returns every line of the block in top-to-bottom order, as a new list.
     */
    @Nullable
    private List<String> findAddressLines(@NonNull FirebaseVisionText.TextBlock textBlock) throws IndexOutOfBoundsException {
        List<FirebaseVisionText.Line> lines = textBlock.getLines();
        List<String> address = new ArrayList<>();

        for (int r = 0; r < lines.size(); r++) {
            address.add(lines.get(r).getText());
        }
        return address;
    }

    private boolean isRequiredDataComplete() {
        // True once no key maps to null; with only ADDRESS registered, that means an address has
        // been stored.
        return !mData.values().contains(null);
    }
}
