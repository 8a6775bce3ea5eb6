/*
 * Builds a map of fields read from the front of an ID card out of a stream of OCR frames, keyed by
 * Field enum names. Each frame goes to process. The first frame whose text holds one of the two
 * marker words only fixes the variant, and later frames go to findAddressBlock. There, the issuing
 * year found in a block picks one of two parse strategies. newDetectStrategy then feeds the
 * frame's filtered, joined text to that strategy until it reports a complete data frame, whose
 * values are copied into mData. The map goes to the listener once no value in it is null, and
 * again on stopExtraction.
 */
package elvirio.flatocrextractor.extractor.credential;

import android.util.Log;

import androidx.collection.ArrayMap;

import elvirio.flatocrextractor.enums.Field;
import elvirio.flatocrextractor.extractor.extractorUtils.Extractor;
import elvirio.flatocrextractor.utils.credential.IdCardParseStrategy;
import elvirio.flatocrextractor.utils.credential.MexicanIdCardParserTypeA;
import elvirio.flatocrextractor.utils.credential.MexicanIdCardParserTypeD;
import elvirio.flatocrextractor.utils.credential.regex.JavaRegexMatcher;
import elvirio.flatocrextractor.utils.credential.regex.RegexMatchable;

import com.google.firebase.ml.vision.text.FirebaseVisionText;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class CredentialExtractor extends Extractor<FirebaseVisionText, Map<String, String>> {

    private static final String TAG = CredentialExtractor.class.getName();
    /**
     * Marker words: whichever one the frame text contains first sets mVoucherVariant, and later
     * code only checks that value against null.
     */
    private static final String CREDENTIAL_VARIANT_1 = "NOMBRE";
    private static final String CREDENTIAL_VARIANT_2 = "IDMEX";

    /**
     * Starts with only the ADDRESS key, mapped to null, so completeness first hangs on the
     * address; keys written by newDetectStrategy later join that check.
     */
    private Map<String, String> mData;
    private String mVoucherVariant;
    private RegexMatchable regexMatcher;
    /**
     * Null until an issuing year is read in findAddressBlock, and reset to null after a complete
     * extraction.
     */
    private IdCardParseStrategy parseStrategy;

    {
        mData = new ArrayMap<>();
        mVoucherVariant = null;
        regexMatcher = new JavaRegexMatcher();
        parseStrategy = null;
    }

    public CredentialExtractor() {
        initKeys();
    }

    private void initKeys() {
        mData.put(Field.ADDRESS.name(), null);
    }

    @Override
    public void process(FirebaseVisionText pInputData) {

        // This check runs before the current frame is parsed, so data completed by one frame is
        // reported on the next, and again on every later frame while no value is null.
        if (isRequiredDataComplete() && mExtractionListener != null) {
            mExtractionListener.onExtractionCompleted(mData);
        }

        // Times only the variant check and parsing below, in nanoseconds, for the debug log.
        long currentTime = System.nanoTime();
        // The card variant is detected first; the following frames are parsed for its data.
        if (mVoucherVariant != null) {
            findAddressBlock(pInputData);
        } else if (pInputData.getText().contains(CREDENTIAL_VARIANT_1)) {
            mVoucherVariant = CREDENTIAL_VARIANT_1;
        } else if (pInputData.getText().contains(CREDENTIAL_VARIANT_2)) {
            mVoucherVariant = CREDENTIAL_VARIANT_2;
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

    private void findAddressBlock(FirebaseVisionText pInputData) {
        // Once an address is stored, later frames skip all parsing.
        if (mData.get(Field.ADDRESS.name()) != null) {
            return;
        }
        List<FirebaseVisionText.TextBlock> textBlockList = pInputData.getTextBlocks();
        for (int i=0; i<textBlockList.size(); i++) {
            String textBlockContent = textBlockList.get(i).getText();
            // Uppercasing and turning line breaks into spaces lets a year on the next line still
            // match; for example "Emision\n2010" becomes "EMISION 2010".
            String lDetectedText = textBlockContent.toUpperCase().replace("\n"," ").replace("\r"," ");

            if (parseStrategy == null) {
                // Group 2 is the four-digit year after the accented or plain word.
                String lIssuingYear = this.regexMatcher.getGroupStringPattern( 2 ,
                        "(EMISI\u00d3N|EMISION)\\s*(\\d{4})" , lDetectedText );
                if (lIssuingYear != null) {
                    try {
                        // Cards issued before 2013 use the older layout.
                        if ( Integer.parseInt(lIssuingYear) < 2013 ){
                            Log.d("DUBDUB", lIssuingYear + " - type: { A, B, C }" );
                            parseStrategy = new MexicanIdCardParserTypeA();
                        } else {
                            Log.d("DUBDUB", lIssuingYear + " - type: { D, E, F }" );
                            parseStrategy = new MexicanIdCardParserTypeD();
                        }
                    } catch ( NumberFormatException e ) {
                        parseStrategy = null;
                    }
                }
            } else {
                // Once a strategy exists, each remaining block triggers a parse of the whole block
                // list rather than of block i, and the loop ends at the first complete result.
                if (newDetectStrategy(textBlockList)) {
                    return;
                }
            }
        }
    }

    /**
     * Joins, in order and separated by spaces, the uppercased text of each block that carries no
     * date or sex label (including the misreads "5EXO" and "SEX9") and hands it to the strategy.
     * Returns true only when the strategy's data frame is complete.
     */
    private boolean newDetectStrategy(List<FirebaseVisionText.TextBlock> pItems) {
        StringBuilder lDetectedText = new StringBuilder();
        for (int i=0; i<pItems.size(); i++) {
            FirebaseVisionText.TextBlock item = pItems.get(i);
            // The label test runs on the raw block text and is case-sensitive, so a lowercase
            // label is not filtered out.
            if (!item.getText().contains("FECHA") &&
                    !item.getText().contains("SEXO") &&
                    !item.getText().contains("5EXO") &&
                    !item.getText().contains("SEX9") ) {
                lDetectedText.append(item.getText()
                        .toUpperCase()
                        .replace("\n"," ")
                        .replace("\r"," ")).append(" ");
            }
        }
        parseStrategy.extract( lDetectedText.toString() );
        Log.d("DUBDUB", parseStrategy.getDataFrame().size() +"" );
        Log.d("DUBDUB", parseStrategy.getDataFrame().toString() );
        if (parseStrategy.isDataFrameComplete()) {
            Hashtable<String, String> pDataFrame = parseStrategy.getDataFrame();
            Log.i("DUBDUB pDataFrame", "pDataFrame = "+ pDataFrame);
            // Data frame keys are renamed to Field names; a key missing from the frame stores
            // null, which keeps isRequiredDataComplete false.
            addData(Field.ADDRESS.name(), pDataFrame.get("address"));
            addData(Field.FEDERATIVE_BIRTH_ENTITY.name(), pDataFrame.get("federativeBirthEntity"));
            addData(Field.BIRTH_DATE.name(),pDataFrame.get("fechaNacimiento"));
            addData(Field.SEX.name(),pDataFrame.get("sexo"));
            addData(Field.ELECTOR_KEY.name(),pDataFrame.get("Clave de elector"));
            addData(Field.STATE.name(),pDataFrame.get("estado"));
            addData(Field.MUNICIPALITY.name(),pDataFrame.get("municipio"));
            addData(Field.LOCATION.name(),pDataFrame.get("localidad"));
            addData(Field.SECTION.name(),pDataFrame.get("seccion"));
            addData(Field.CURP.name(),pDataFrame.get("curp"));
            addData(Field.REGISTRY_YEAR.name(),pDataFrame.get("registro"));
            addData(Field.EMISION.name(),pDataFrame.get("emision"));
            addData(Field.VALIDITY.name(),pDataFrame.get("vigencia"));
            addData(Field.NAME.name(),pDataFrame.get("firstname"));
            addData(Field.LASTNAME.name(),pDataFrame.get("lastname"));
            addData(Field.SURNAME.name(),pDataFrame.get("surname"));
            // With the strategy cleared, any later parse starts again from year detection; the
            // stored address also stops findAddressBlock on later frames.
            parseStrategy = null;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Adds some extracted information to target data structure for this class.
     *
     * @param pKey Key gettable from a Field enum.
     *
     * @param pData Extracted information.
     */
    private void addData(String pKey, String pData) {
        mData.put(pKey, pData);
    }

    /**
     * Verifies if required data is complete, in other words, if there is not
     * null value signaling that some required data lack.
     *
     * @return If data is complete.
     */
    private boolean isRequiredDataComplete() {
        return !mData.values().contains(null);
    }
}
