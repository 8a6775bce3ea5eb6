package elvirio.flatocrextractor.extractor.extractorUtils;

import android.os.Bundle;

import java.util.Hashtable;
import java.util.Set;

/**
 * Makes {@link Bundle}s of data.
 */
public class ExtractBundleMaker {

    /**
     * Makes a {@link Bundle} out of a {@link Hashtable}.
     *
     * @param pDf {@link Hashtable}
     * @return Bundle {@link Bundle}, or null if the table is empty.
     */
    public static Bundle dataFrameToBundle(Hashtable<String, String> pDf){
        // Returns null only for an empty table. A table whose values are all null gives an empty
        // Bundle, since null values are skipped.
        Bundle lBundle = new Bundle();
        Set<String> lKeys = pDf.keySet();
        if (lKeys.isEmpty()){
            return null;
        }
        for (String key : lKeys) {
            if (pDf.get(key) != null) {
                lBundle.putString(key, pDf.get(key));
            }
        }

        return lBundle;
    }
}
