/*
 * Checks that the view model, given a recognized frame whose text it cannot match to a document,
 * publishes exactly one unidentified-document event carrying the app's unidentified_document
 * string.
 */
package elvirio.flatocrextractor.modules.ocrSteps.OcrScanner.viewModel;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import elvirio.flatocrextractor.R;
import elvirio.flatocrextractor.extractor.extractorUtils.ScanExtractionTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OcrScannerViewModelTest {

    @Test
    public void documentWithoutExtractorEndsAsUnidentified() {
        Application application = RuntimeEnvironment.getApplication();
        OcrScannerViewModel viewModel = new OcrScannerViewModel(application);
        List<String> unidentified = new ArrayList<>();
        // observeForever needs no lifecycle owner, so every event is appended to the list as soon
        // as it is set.
        viewModel.observeUnidentifiedDocumentEvent().observeForever(unidentified::add);

        viewModel.processDetectionResult(ScanExtractionTest.frame("DESARROLLOS HIDRAULICOS DE CANCUN"));

        // Comparing with a one-element list also checks that the event fired only once.
        assertEquals(Collections.singletonList(application.getString(R.string.unidentified_document)), unidentified);
    }
}
