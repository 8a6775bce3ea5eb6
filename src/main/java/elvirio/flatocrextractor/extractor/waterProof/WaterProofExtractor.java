/*
 * Extracts an address from OCR frames of water bills in two stages. Until a bill variant is known,
 * each process call only checks the whole frame text for the four variant headings, in fixed
 * order, and remembers the first one found; no address is searched in that frame. From the next
 * frame on, findAddressBlock looks for a block of at least four lines tied to that heading. It
 * then stores, under ADDRESS, the lines from the block's second line through its first "C.P."
 * line. A non-null ADDRESS marks the data complete; the listener then receives mData on each
 * process call, and on stopExtraction at any time.
 */
package elvirio.flatocrextractor.extractor.waterProof;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;

import elvirio.flatocrextractor.enums.Field;
import elvirio.flatocrextractor.extractor.extractorUtils.Extractor;
import elvirio.flatocrextractor.utils.credential.regex.JavaRegexMatcher;
import elvirio.flatocrextractor.utils.credential.regex.RegexMatchable;

import com.google.firebase.ml.vision.text.FirebaseVisionText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WaterProofExtractor extends Extractor<FirebaseVisionText, Map<String, String>> {

    private static final String TAG = WaterProofExtractor.class.getName();
    private static final String[] ADDRESS_PATTERNS = new String[]{"DIRECCION FÍSICA", "Nombre y Domicilio", "CA", "C.P.", "CP", "PASEO", "PRIV", "ESQ", "CALLE", "CA", "PLAZA", "COL.", "AV.", "c.P."};
    /**
     * "C.P.": the postal code line ends the address.
     */
    private static final String CP_PATTERN_1 = ADDRESS_PATTERNS[3];
    /**
     * Any block, or any text taken after a label, containing one of these phrases is rejected.
     */
    private static final String[] EXCLUSION_PATTERNS = new String[]{"Parque Via 198. Col. Cuauhtémoc", "Parque Via 198. Col. Cuauhtemoc",
            "Parque Via 198 Col Cuauhtémoc", "Parque Via 198. Col Cuauhtémoc",
            "Parque Vía 198 Col. Cuauhtémoc", "Parque Vía 198 Col. Cuauhtémoc",
            "C.P. 06500 Ciudad De México", "C.P. 06500 Ciudad De Mexico",
            "RFC: TME840315-KT6", "TME840315-KT6", "TELEFONOS DE MEXICO S.A.B. de C.V."};
    /**
     * Checked in this order against the whole frame text; when a frame holds more than one
     * heading, the earliest in this list wins.
     */
    private static final String VOUCHER_VARIANT_1 = "DERECHOS POR EL SUMINISTRO DE AGUA";
    private static final String VOUCHER_VARIANT_2 = "Sistema Municipal de Agua Potable y Alcantarillado";
    private static final String VOUCHER_VARIANT_3 = "Nombre y Domicilio:";
    private static final String VOUCHER_VARIANT_4 = "DIRECCION FÍSICA";

    private Map<String, String> mData;
    /**
     * Null until a frame shows one of the variant headings. Once set it is never cleared, so the
     * first detection holds for the life of this extractor.
     */
    private String mVoucherVariant = null;

    /**
     * A one-element array holding the same heading as mVoucherVariant. Both are set together, so
     * this is non-null whenever findAddressBlock runs.
     */
    private String[] patternType =  null;


    /**
     * Used only in the "Nombre y Domicilio:" branch, to take the text following that label in a
     * block.
     */
    private RegexMatchable regexMatcher = new JavaRegexMatcher();



    public WaterProofExtractor() {
        mData = new ArrayMap<>();
        initKeys();
    }

    private void initKeys() {
        mData.put(Field.ADDRESS.name(), null);
    }

    @Override
    public void process(FirebaseVisionText inputData) {
        if (isRequiredDataComplete() && mExtractionListener != null) {
            mExtractionListener.onExtractionCompleted(mData);
            return;
        }

        long currentTime = System.nanoTime();
        // The variant must be known before any address search, so the frame in which it is first
        // recognized is used for nothing else.
        if (mVoucherVariant != null) {
            findAddressBlock(inputData, patternType);
        } else {
            // If no heading is found, nothing is stored and the next frame tries again.
            if (inputData.getText().contains(VOUCHER_VARIANT_1)) {
                mVoucherVariant = VOUCHER_VARIANT_1;
                patternType = new String[]{VOUCHER_VARIANT_1};
            } else if (inputData.getText().contains(VOUCHER_VARIANT_2)) {
                mVoucherVariant = VOUCHER_VARIANT_2;
                patternType = new String[]{VOUCHER_VARIANT_2};
            } else if (inputData.getText().contains(VOUCHER_VARIANT_3)) {
                mVoucherVariant = VOUCHER_VARIANT_3;
                patternType = new String[]{VOUCHER_VARIANT_3};

            } else if (inputData.getText().contains(VOUCHER_VARIANT_4)) {
                mVoucherVariant = VOUCHER_VARIANT_4;
                patternType = new String[]{VOUCHER_VARIANT_4};

            }
        }
        long newCurrentTime = System.nanoTime();
        Log.d(TAG, "Total frame processing time in nanos: " + (newCurrentTime - currentTime));
    }

    @Override
    public void stopExtraction() {
        if (mExtractionListener != null) {
            mExtractionListener.onExtractionCompleted(mData);
        }
    }

    private void findAddressBlock(FirebaseVisionText inputData, String[] patternType) {
        if (mData.get(Field.ADDRESS.name()) != null) {
            return;
        }

        List<FirebaseVisionText.TextBlock> textBlockList = inputData.
                getTextBlocks();
        for (int n = 0; n < textBlockList.size(); n++) {
            String textBlockContent = textBlockList.get(n).getText();
            // patternType holds one heading, so this loop runs once per block, and its break only
            // ends that single pass.
            for (String pattern : patternType) {
                // Variant 3 is judged by the text after its label; the other variants require the
                // heading itself inside the block.
                if (patternType[0].contains("Nombre y Domicilio:")) {
                    String stringAfterPattern = regexMatcher.getStringAfterPattern("Nombre y Domicilio:", textBlockContent);
                    // A null result skips the block. The extracted text must also still contain
                    // the label and no exclusion phrase.
                    if (stringAfterPattern != null && !hasExclusionPattern(stringAfterPattern)
                            && stringAfterPattern.contains("Nombre y Domicilio:")) {
                        boolean validBlock = isBlockLengthValid(textBlockList.get(n));
                        if (!validBlock) {
                            // A matching block with fewer than four lines is skipped.
                            break;
                        }
                        // The address is stored here from the block's lines. The regex below reads
                        // the whole frame text, and its match is only logged, never stored.
                        findAddressLine(textBlockList.get(n));

                        // The label plus seven capturing groups, each separated by whitespace, so
                        // groupCount reports 8. Without DOTALL each (.+) stays within one line,
                        // while the whitespace runs can cross line breaks.
                        String stringToBeMatched = "(Nombre y Domicilio:)(?:\\s+)(.+)(?:\\s+)(.+)(?:\\s+)(.+)(?:\\s+)(.+)(?:\\s+)(.+)(?:\\s+)(.+)(?:\\s+)(.+)";
                        Pattern patterns = Pattern.compile(stringToBeMatched);
                        Matcher matcher = patterns.matcher(inputData.getText());
                        Log.i("textBlockList","textBlockList = "+ inputData.getText());
                        Log.i("textBlockList2","textBlockList2 = "+ matcher.groupCount());


                        if (matcher.find()) {
                            Log.i("textBlockList3","textBlockList3 = "+ matcher.group());
                        }
                    }
                } else {
                    // Here the block itself must contain the heading, and the "C.P." line must
                    // then lie in that same block.
                    if (!hasExclusionPattern(textBlockContent) && textBlockContent.contains(pattern)) {
                        boolean validBlock = isBlockLengthValid(textBlockList.get(n));
                        if (!validBlock) {
                            break;
                        }
                        // A later qualifying block in the same frame overwrites any address stored
                        // before it.
                        findAddressLine(textBlockList.get(n));
                    }
                }
            }
        }
    }

    private boolean hasExclusionPattern(String textBlock) {
        // A null text counts as having no exclusion phrase.
        if (textBlock != null) {
            for (String pattern : EXCLUSION_PATTERNS) {
                if (textBlock.contains(pattern)) {
                    return true;
                }
            }
        }

        return false;
    }

    private boolean isBlockLengthValid(FirebaseVisionText.TextBlock textBlock) {
        return (textBlock.getLines().size() >= 4);
    }

    private void findAddressLine(FirebaseVisionText.TextBlock textBlock) {

        // -1 (no "C.P." line) also fails this test, so the block is ignored and ADDRESS stays
        // null.
        int indexOfCp = findCpIndex(textBlock);
        // Line 0 is never part of the address, so an anchor there gives none.
        if (indexOfCp < 1) return;
        // The catch only logs, so ADDRESS remains null and the next frame retries.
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
     * One space follows each line, so the stored text ends with a space.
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

        // Stops at index 1, so line 0 is always left out.
        for (int r = indexOfCp; r >= 1; r--) {
            address.add(lines.get(r).getText());
        }
        Collections.reverse(address);
        return address;
    }

    /**
     * Returns the first line index containing "C.P.", or -1. The test is case-sensitive, so a line
     * with only "c.P." is not an anchor.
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
        // True once no key maps to null, which here means ADDRESS holds a value.
        return !mData.values().contains(null);
    }
}
