package elvirio.flatocrextractor.modules.ocr.view;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import elvirio.flatocrextractor.modules.ocrSteps.OcrScanner.view.OcrScannerFragment;

/**
 * Hosts the scanner; the scan's JSON comes back to the caller as the extra
 * "elvirio.flatocrextractor.data" of a RESULT_OK result.
 */
public class OcrCaptureActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On recreation the fragment manager restores the scanner, so adding it again would stack
        // a second one.
        if (savedInstanceState == null) {
            // Because this is on the back stack, Back removes the scanner before it finishes the
            // activity.
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, OcrScannerFragment.newInstance())
                    .addToBackStack(null)
                    .commit();
        }
    }

    /**
     * The credential photo is requested from this activity, so its result is handed on to the
     * fragments.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every fragment receives every result, so each must check the request code itself.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
