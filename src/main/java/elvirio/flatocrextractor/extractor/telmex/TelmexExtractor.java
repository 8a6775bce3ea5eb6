/*
 * Pulls a postal address out of OCR frames. Each process call looks for a text block of at least
 * four lines that contains an address keyword and no exclusion phrase. From that block it keeps
 * the lines from the first one through the first line containing "C.P.", joins them with spaces
 * and stores them under ADDRESS. ADDRESS starts as null. Once it is filled, process stops scanning
 * and, if a listener is set, hands it mData on every later call. stopExtraction hands mData over
 * whenever it is called.
 */
package elvirio.flatocrextractor.extractor.telmex;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;

import elvirio.flatocrextractor.enums.Field;
import elvirio.flatocrextractor.extractor.extractorUtils.Extractor;

import com.google.firebase.ml.vision.text.FirebaseVisionText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class TelmexExtractor extends Extractor<FirebaseVisionText, Map<String, String>> {

    private static final String TAG = TelmexExtractor.class.getName();
    /**
     * A keyword only admits a block. The cut point is always found with "C.P.", so a block matched
     * only through "CP" or "CALLE" yields nothing.
     */
    private static final String[] ADDRESS_PATTERNS = new String[]{"C.P.", "CP", "PASEO", "PRIV", "ESQ", "CALLE"};
    private static final String CP_PATTERN_1 = ADDRESS_PATTERNS[0];
    /**
     * A block containing any of these phrases is skipped, whatever keywords it also holds.
     */
    private static final String[] EXCLUSION_PATTERNS = new String[]{"Parque Via 198. Col. Cuauhtémoc", "Parque Via 198. Col. Cuauhtemoc",
            "Parque Via 198 Col Cuauhtémoc", "Parque Via 198. Col Cuauhtémoc",
            "Parque Vía 198 Col. Cuauhtémoc", "Parque Vía 198 Col. Cuauhtémoc",
            "C.P. 06500 Ciudad De México", "C.P. 06500 Ciudad De Mexico",
            "RFC: TME840315-KT6", "TME840315-KT6", "TELEFONOS DE MEXICO S.A.B. de C.V."};

    /**
     * Keyed by Field names; a null value marks a field still missing.
     */
    private Map<String, String> mData;

    public TelmexExtractor() {
        mData = new ArrayMap<>();
        initKeys();
    }

    private void initKeys() {
        mData.put(Field.ADDRESS.name(), null);
    }

    @Override
    public void process(FirebaseVisionText inputData) {
        // Without a listener the method falls through; findAddressBlock then returns at once
        // because the address is already set.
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
                        // A matching block with fewer than four lines is skipped; later blocks are
                        // still examined.
                        break;
                    }
                    // Nothing stops the loop after a store, so a later qualifying block in the
                    // same frame replaces the address.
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
        // Four lines minimum; shorter matching blocks never reach the address logic.
        return (textBlock.getLines().size() >= 4);
    }

    private void findAddressLine(FirebaseVisionText.TextBlock textBlock) {
        // -1 means no line holds "C.P.". The block is then ignored and ADDRESS stays null for the
        // next frame.
        int indexOfCp = findCpIndex(textBlock);
        if (indexOfCp == -1) return;
        // The catch only logs, leaving ADDRESS null so the next frame retries.
        try {
            List<String> address = findAddressLines(textBlock, indexOfCp);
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
     * Joins with one space after each line, leaving a trailing space.
     */
    private String listToString(List<String> strings) {
        StringBuilder sb = new StringBuilder();
        for (String s : strings) {
            sb.append(s).append(" ");
        }
        return sb.toString();
    }

    @Nullable
    private List<String> findAddressLines(@NonNull FirebaseVisionText.TextBlock textBlock, int indexOfCp) throws IndexOutOfBoundsException {
        List<FirebaseVisionText.Line> lines = textBlock.getLines();
        List<String> address = new ArrayList<>();

        for(int r = indexOfCp; r >= 0; r--) {
            address.add(lines.get(r).getText());
        }
        Collections.reverse(address);
        return address;
    }

    /**
     * Returns the index of the first line containing "C.P.", or -1. A second "C.P." line further
     * down is never considered.
     */
    private int findCpIndex(FirebaseVisionText.TextBlock textBlock) {
        List<FirebaseVisionText.Line> lines = textBlock.getLines();
        int nLines = lines.size();
        for (int i = 0; i < nLines; i++) {
            if (lines.get(i).getText().contains(CP_PATTERN_1)) {
                return i;
            }
        }
        return -1;
    }

    private boolean isRequiredDataComplete() {
        // True once no key maps to null; here that means ADDRESS has been filled.
        return !mData.values().contains(null);
    }
}
