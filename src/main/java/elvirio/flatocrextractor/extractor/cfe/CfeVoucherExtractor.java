/*
 * Reads OCR frames one at a time through process until an address is stored in mData under
 * Field.ADDRESS.name(). Early frames only look for one of two header strings to fix
 * mVoucherVariant. Later frames scan the text blocks for address keywords, find the "C.P." line
 * and copy a fixed window of lines around it. The inherited listener receives mData on process
 * calls once the address is set, and on stopExtraction with whatever was found.
 */
package elvirio.flatocrextractor.extractor.cfe;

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

/**
 * Extracts the address from CFE electricity vouchers.
 */
public class CfeVoucherExtractor extends Extractor<FirebaseVisionText, Map<String, String>> {

    // Extraction information
    private Map<String, String> mData = new ArrayMap<>();

    // A TAG for the class
    private final static String TAG = CfeVoucherExtractor.class.getName();

    /**
     * A block containing any of these substrings, matched case-sensitively with contains, is a
     * candidate address block. The first entry is also the postal code marker.
     */
    private final static String[] ADDRESS_PATTERNS = {
            "C.P.",
            "CP",
            "PASEO",
            "PRIV",
            "ESQ",
            "CALLE",
    };
    private final static String CP_PATTERN_1 = ADDRESS_PATTERNS[0];
    private final static String EXCLUSION_PATTERN = "Av. Paseo de la Reforma Núm. 164, Col. Juárez, México, D.F. C.P. 06600";
    private final static String VOUCHER_VARIANT_1 = "NO. DE SERVICIO";
    private final static String VOUCHER_VARIANT_2 = "Nombre y Domicilio";

    /**
     * Stays null until a frame's full text contains one of the two headers. It is never reset
     * afterwards, and it decides the line window in findAddressLines.
     */
    private String mVoucherVariant = null;

    public CfeVoucherExtractor() {
        initKeys();
    }

    @Override
    public void process(FirebaseVisionText inputData) {

        // This check runs before the search, so a frame that completes the address is reported on
        // the next process call. Every call after that reports the map again.
        if (isRequiredDataComplete()) {
            if (mExtractionListener != null) {
                mExtractionListener.onExtractionCompleted(mData);
            }
        }

        long currentTime = System.nanoTime();
        // The frame that first identifies the variant is not searched for an address; searching
        // starts with the next frame.
        if(mVoucherVariant != null) {
            findAddressBlock(inputData);
        } else {
            if(inputData.getText().contains(VOUCHER_VARIANT_1)) {
                mVoucherVariant = VOUCHER_VARIANT_1;
            } else if(inputData.getText().contains(VOUCHER_VARIANT_2)) {
                mVoucherVariant = VOUCHER_VARIANT_2;
            }
        }
        long newCurrentTime = System.nanoTime();

        Log.d(TAG, "Total frame processing time in nanos: " + (newCurrentTime-currentTime));

    }

    @Override
    public void stopExtraction() {
        if (mExtractionListener != null) {
            mExtractionListener.onExtractionCompleted(mData);
        }
    }

    /**
     * Searches the address field in the array list
     * @param inputData Input text data has form FirebaseVisionText
     */
    private void findAddressBlock(FirebaseVisionText inputData) {

        if(mData.get(Field.ADDRESS.name()) != null) {
            return;
        }

        List<FirebaseVisionText.TextBlock> textBlockList = inputData.getTextBlocks();

        for(int n = 0; n < textBlockList.size(); n++) {
            String textBlockContent = textBlockList.get(n).getText();
            for(String pattern : ADDRESS_PATTERNS) {
                // A block containing the fixed exclusion text is skipped for every pattern.
                if(textBlockContent.contains(EXCLUSION_PATTERN)) {
                    continue;
                }
                // Several blocks in one frame can match, and each successful findAddressLine
                // overwrites the stored address, so the last match in the frame wins.
                if(textBlockContent.contains(pattern)) {
                    // The content of the block is larger than the required to ensure it is complete
                    boolean isLengthOk = isBlockLengthValid(textBlockList.get(n));
                    if(isLengthOk) {
                        findAddressLine(textBlockList.get(n));
                    } else {
                        // A matching but too short block is skipped; later blocks, and later
                        // frames, are still searched.
                        break;
                    }
                }
            }
        }
    }

    /**
     * Four lines is the minimum block size. The first variant's window needs five lines, and the
     * second variant needs the C.P. line at index 4 or later.
     */
    private boolean isBlockLengthValid(FirebaseVisionText.TextBlock textBlock) {
        return textBlock.getLines().size() >= 4;
    }

    private void findAddressLine(FirebaseVisionText.TextBlock textBlock) {
        int indexOfCp = findCpIndex(textBlock);

        // If no line contains "C.P.", indexOfCp is -1 and lines.get throws. A window that reaches
        // past either end of the block throws too. In both cases the exception is logged and the
        // address stays null, so a later frame retries.
        try {
            List<String> address = findAddressLines(textBlock, indexOfCp);
            if(address != null) {
                addData(Field.ADDRESS.name(), listToString(address));
            }
        } catch (IndexOutOfBoundsException iofbe) {
            iofbe.printStackTrace();
            Log.w(TAG, "Retrying detect address...");
        }
    }

    private void addData(String key, String data) {
        mData.put(key, data);
    }

    /**
     * Appends a space after each line, so ["A", "B"] becomes "A B " with a trailing space.
     */
    private String listToString(List<String> strings) {
        StringBuilder sb = new StringBuilder();

        for(String s : strings) {
            sb.append(s).append(" ");
        }

        return sb.toString();
    }

    @Nullable
    private List<String> findAddressLines(@NonNull FirebaseVisionText.TextBlock textBlock, int indexOfCp)
            throws IndexOutOfBoundsException {

        List<FirebaseVisionText.Line> lines = textBlock.getLines();
        List<String> address = null;

        if(mVoucherVariant.equals(VOUCHER_VARIANT_1)) {
            address = new ArrayList<>();
            address.add(lines.get(indexOfCp - 2).getText());
            address.add(lines.get(indexOfCp - 1).getText());
            address.add(lines.get(indexOfCp).getText());
            address.add(lines.get(indexOfCp + 1).getText());
        } else if(mVoucherVariant.equals(VOUCHER_VARIANT_2)) {
            address = new ArrayList<>();
            address.add(lines.get(indexOfCp - 4).getText());
            address.add(lines.get(indexOfCp - 3).getText());
            address.add(lines.get(indexOfCp - 2).getText());
            address.add(lines.get(indexOfCp - 1).getText());
            address.add(lines.get(indexOfCp).getText());
        }

        return address;
    }

    /**
     * Finds the key pattern for postal code exists
     * @param textBlock Block to search
     * @return index if found, -1 otherwise.
     */
    private int findCpIndex(FirebaseVisionText.TextBlock textBlock) {
        List<FirebaseVisionText.Line> lines = textBlock.getLines();
        int nLines = lines.size();

        // Returns the first line containing "C.P."; later C.P. lines in the block are ignored.
        for(int i = 0; i < nLines; i++) {
            if(lines.get(i).getText().contains(CP_PATTERN_1)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Initializes the elements of map data
     */
    private void initKeys() {
        mData.put(Field.ADDRESS.name(), null);
    }

    /**
     * Verifies if the required data is complete
     * @return True if all required data is not null. False otherwise.
     */
    private boolean isRequiredDataComplete() {
        // initKeys seeds ADDRESS with null, so this stays false until addData stores an address.
        return !mData.values().contains(null);
    }
}
