/*
 * Checks dataFrameToBundle: an empty table yields null instead of an empty Bundle, and a two-entry
 * table yields a Bundle of exactly two strings under the same keys.
 */
package elvirio.flatocrextractor.extractor.extractorUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Hashtable;

@RunWith(RobolectricTestRunner.class)
public class ExtractBundleMakerTest {

    @Test
    public void tableBecomesBundleAndEmptyTableNull() {
        Hashtable<String, String> dataFrame = new Hashtable<>();
        assertNull(ExtractBundleMaker.dataFrameToBundle(dataFrame));

        dataFrame.put("curp", "PELJ800101HQRRPN09");
        dataFrame.put("sexo", "H");
        Bundle bundle = ExtractBundleMaker.dataFrameToBundle(dataFrame);

        assertEquals(2, bundle.size());
        assertEquals("PELJ800101HQRRPN09", bundle.getString("curp"));
    }
}
