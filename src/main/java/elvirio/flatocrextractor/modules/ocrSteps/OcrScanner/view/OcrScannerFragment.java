/*
 * Runs a timed camera scan that sends each preview frame to a text recognizer and passes the
 * recognized text to OcrScannerViewModel, then reacts to that view model's events. Frames go from
 * CameraSource through the frame callback into TextRecognitionProcessor, whose results listener
 * calls processDetectionResult. When a finished first side is reported, the camera and timer stop
 * behind a snackbar until the user continues. When a credential photo is requested, scanning stops
 * and a dialog leads to a camera intent whose file path is added before completion. The final JSON
 * string becomes the hosting activity's result and the activity finishes; denied permissions, an
 * unidentified document or a preview error pop the back stack instead.
 */
package elvirio.flatocrextractor.modules.ocrSteps.OcrScanner.view;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import elvirio.flatocrextractor.R;
import elvirio.flatocrextractor.cameraScan.CameraSource;
import elvirio.flatocrextractor.cameraScan.CameraSourcePreview;
import elvirio.flatocrextractor.cameraScan.GraphicOverlay;
import elvirio.flatocrextractor.componentCamera.CameraComponent;
import elvirio.flatocrextractor.components.ocr.TakePictureCredentialDialog;
import elvirio.flatocrextractor.components.ocr.TextRecognitionProcessor;
import elvirio.flatocrextractor.components.ocr.ViewAnimator;
import elvirio.flatocrextractor.enums.Field;
import elvirio.flatocrextractor.modules.ocrSteps.OcrScanner.viewModel.OcrScannerViewModel;
import elvirio.flatocrextractor.utils.AndroidUtils;
import elvirio.flatocrextractor.utils.Timer;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.ml.common.FirebaseMLException;

import java.io.IOException;

/**
 * Gets the credential photo dialog's button callbacks through TakePictureCredentialListener.
 */
public class OcrScannerFragment extends Fragment implements TakePictureCredentialDialog.TakePictureCredentialListener {
    private static final String TAG = OcrScannerFragment.class.getName();

    private CameraSource mCameraSource;
    private CameraSourcePreview mCameraSourcePreview;
    private GraphicOverlay mGraphicOverlay;
    private TextView mCaptureFrameCaption;
    private TextRecognitionProcessor mTextRecognitionProcessor;
    private OcrScannerViewModel mOcrScannerViewModel;
    private CameraComponent mCamera;
    /**
     * Scan duration in milliseconds: 8000 to 20000 when given to newInstance, otherwise 10000.
     */
    private int mScanTime;
    /**
     * Counts down the scan and tells the view model to stop extraction when it finishes; it is
     * paused, stopped and restarted around the lifecycle callbacks, the snackbar and the dialog.
     */
    private Timer mTimer;
    /**
     * Kept so onDestroy can dismiss it if it is still on screen.
     */
    private Snackbar mSnackbar;
    private ViewAnimator mViewAnimator;
    /**
     * Kept so onDetach can remove it from the dispatcher.
     */
    private OnBackPressedCallback mOnBackPressedCallback;

    /**
     * Builds a fragment without arguments, so onCreate falls back to a 10000 ms scan.
     */
    public static OcrScannerFragment newInstance() {
        return new OcrScannerFragment();
    }

    public static OcrScannerFragment newInstance(@IntRange(from = 8000, to = 20000) int scanningTime) {
        // Repeats the range check at runtime because @IntRange is only checked by lint; for
        // example 5000 or 25000 throws here.
        if(scanningTime < 8000 || scanningTime > 20000){
            throw new IllegalArgumentException("Scanning time cannot be less than 8 seconds or more than 20 seconds.");
        }

        Bundle args = new Bundle();
        // The key is read back in onCreate.
        args.putInt("elvirio.flatocrextractor.scan_time", scanningTime);

        OcrScannerFragment ocrScannerFragment = newInstance();
        ocrScannerFragment.setArguments(args);

        return ocrScannerFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hides the framework action bar only when the activity has one.
        if (requireActivity().getActionBar() != null) requireActivity().getActionBar().hide();

        Bundle bundle = getArguments();
        if(bundle != null) {
            // 10000 also applies when the bundle lacks the key.
            mScanTime = bundle.getInt("elvirio.flatocrextractor.scan_time", 10000);
        } else {
            mScanTime = 10000;
        }

        mViewAnimator = new ViewAnimator();

        mOcrScannerViewModel = new ViewModelProvider(this).get(OcrScannerViewModel.class);

        mTextRecognitionProcessor = new TextRecognitionProcessor();

        // Created in onCreate so onResume, onPause and onDestroy can use it without null checks.
        mTimer = new Timer(mScanTime, 1000){
            @Override
            public void onTimerFinish() {
                super.onTimerFinish();

                // When the scan time runs out, both the type detector and the current extractor
                // are told to stop.
                mOcrScannerViewModel.stopExtraction();
            }
        };

        mOcrScannerViewModel.observeExtractionComplete()
            .observe(this, jsonString -> {
                Intent intent = new Intent();
                intent.putExtra("elvirio.flatocrextractor.data", jsonString);
                requireActivity().setResult(Activity.RESULT_OK, intent);
                requireActivity().finish();
            });

        mOcrScannerViewModel.observeHalfExtractionComplete()
            .observe(this, (message -> {
                // After the first side is done, the timer, camera and overlay stop so no frames
                // are processed while the user turns the document over.
                mTimer.stop();

                // The snackbar stays up until its action is pressed.
                mSnackbar = AndroidUtils.createNoDismisableSnackbar(mCameraSourcePreview, message, BaseTransientBottomBar.LENGTH_INDEFINITE);
                mCameraSource.stop();
                mGraphicOverlay.clear();

                // continueExtraction sets up the extractor for the next pending side before the
                // camera restarts, so new frames reach that extractor.
                mSnackbar.setAction(R.string.continue_scan, v -> {
                    mOcrScannerViewModel.continueExtraction();
                    startCameraSource();
                    mTimer.start();
                });

                mSnackbar.show();

            }));

        mOcrScannerViewModel.observeUnidentifiedDocumentEvent()
            .observe(this, (message -> {
                // The recognition listener is detached first, so frames still being processed
                // can't reach the view model after the fragment is popped.
                mTextRecognitionProcessor.setResultsDetectorListener(null);
                Toast.makeText(requireActivity(), message, Toast.LENGTH_LONG).show();

                requireActivity().getSupportFragmentManager()
                    .popBackStack();
            }));

        mOcrScannerViewModel.observeDialogCreate()
            .observe(this, (message) -> {
                    // Before the credential dialog opens, the preview, camera and timer are shut
                    // down and the blinking caption started in onResume is cancelled and hidden.
                    mCameraSourcePreview.stop();
                    mCaptureFrameCaption.getAnimation().cancel();
                    mCaptureFrameCaption.setVisibility(View.GONE);
                    mCaptureFrameCaption.setText("");
                    mCameraSource.stop();
                    mTimer.stop();

                    showPictureCredentialDialog();
            });

        mOcrScannerViewModel.observeOnDocumentTypeDetectedEvent()
            .observe(this, new Observer<String>() {
                @Override
                public void onChanged(String message) {
                    // Shows the view model's text, sent once a document type is detected.
                    mCaptureFrameCaption.setText(message);
                }
            });

        // Enabled from the start so it handles back: it removes itself, so a further press gets
        // default handling, and detaches the recognition listener before popping.
        mOnBackPressedCallback = new OnBackPressedCallback(true){
            @Override
            public void handleOnBackPressed() {

                remove();

                mTextRecognitionProcessor
                        .setResultsDetectorListener(null);

                requireActivity()
                        .getSupportFragmentManager()
                        .popBackStack();

            }
        };

        // Registered without a lifecycle owner, so onDetach has to remove it.
        requireActivity().getOnBackPressedDispatcher()
                .addCallback(mOnBackPressedCallback);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ocr, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        // Fullscreen is set here and cleared again in onDetach.
        requireActivity().getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        mCameraSourcePreview = view.findViewById(R.id.preview);
        mGraphicOverlay = view.findViewById(R.id.graphics_overlay);
        mCaptureFrameCaption = view.findViewById(R.id.ocr_capture_frame_caption);

        // The camera source is built only when all three permissions are already granted;
        // otherwise they are requested.
        int rc = ContextCompat.checkSelfPermission(view.getContext(), Manifest.permission.CAMERA);
        int rsp = ContextCompat.checkSelfPermission(view.getContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
        int wsp = ContextCompat.checkSelfPermission(view.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (rc == PackageManager.PERMISSION_GRANTED && rsp == PackageManager.PERMISSION_GRANTED  && wsp == PackageManager.PERMISSION_GRANTED ) {
            createCameraSource();
        } else {
            // Request code 2 is matched in onRequestPermissionsResult.
            requestPermissions(new String[]{Manifest.permission.CAMERA,Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode != 2) {
            return;
        }

        // Only grantResults[0], the camera permission listed first in the request, decides whether
        // scanning goes on; an empty array, as when the request is interrupted, counts as denied.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(getActivity(), R.string.permission_denied, Toast.LENGTH_SHORT).show();

            requireActivity().getSupportFragmentManager()
                    .popBackStack();

            return;
        }

        // createCameraSource ignores repeated calls once a source exists.
        createCameraSource();
    }

    /**
     * Restarts the camera.
     */
    @Override
    public void onResume() {
        super.onResume();

        // While the half-way snackbar or the credential dialog is up, or after the scan has ended,
        // the timer is stopped or finished, so coming back to the screen leaves restarting to
        // those actions; a new or paused timer starts again.
        if (mTimer.getState() == Timer.TimerState.FINISHED || mTimer.getState() == Timer.TimerState.STOPPED) return;

        mTimer.start();

        // This blink animation is cancelled in the dialog observer.
        mViewAnimator.setBlinkAnimation(mCaptureFrameCaption);
        startCameraSource();
    }

    /**
     * Stops the camera.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Paused rather than stopped, so the state check in onResume lets the timer start again.
        mTimer.pause();

        if (mCameraSourcePreview != null) {
            mCameraSourcePreview.stop();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The null checks cover the case where the view or the camera source was never created,
        // for example when permissions were denied; mTimer always exists from onCreate.
        if (mCameraSourcePreview != null) mCameraSourcePreview.release();
        if (mTextRecognitionProcessor != null) mTextRecognitionProcessor.stop();
        if (mCameraSource != null) mCameraSource.release();
        if (mSnackbar != null && mSnackbar.isShown()) mSnackbar.dismiss();

        mTimer.cancel();
    }

    private void createCameraSource() {
        // The null guard keeps a second source from being created when this runs again after a
        // permission result.
        if (mCameraSource == null) {
            mCameraSource = new CameraSource( getContext(), mGraphicOverlay);
            mCameraSource.setFacing(Camera.CameraInfo.CAMERA_FACING_BACK);
            // This caption stays until the view model reports a detected type.
            mCaptureFrameCaption.setText(R.string.detecting_document_type);
            // Frames go to the processor, and the processor's results go to the view model;
            // together the two callbacks make the path from camera to extraction.
            addOnFrameReceivedCallback();
            addOnTextDetectionCallback();
        }
    }

    private void addOnTextDetectionCallback() {
        mTextRecognitionProcessor.setResultsDetectorListener(detectedText ->
            mOcrScannerViewModel.processDetectionResult(detectedText));
    }


    private void addOnFrameReceivedCallback() {
        mCameraSource.setOnFrameReceivedCallback((data, frameMetadata, graphicOverlay) -> {
            try {
                // A FirebaseMLException drops only this frame, and later frames are still
                // processed.
                mTextRecognitionProcessor.process(data, frameMetadata, graphicOverlay);
            } catch (FirebaseMLException ignored) {}
        });
    }

    private void startCameraSource() {
        if (mCameraSource != null) {
            try {
                // On failure the source is released and nulled, so later calls skip the start, and
                // the fragment is popped.
                mCameraSourcePreview.start(mCameraSource, mGraphicOverlay);
            } catch (IOException e) {
                Toast.makeText(getActivity(), R.string.ocr_camera_preview_error_message, Toast.LENGTH_LONG).show();
                mCameraSource.release();
                mCameraSource = null;

                requireActivity().getSupportFragmentManager()
                        .popBackStack();
            }
        }
    }

    /**
     * Each call shows a new dialog instance with an empty tag.
     */
    private void showPictureCredentialDialog() {
        FragmentManager fragmentManager = getChildFragmentManager();
        DialogFragment dialog = new TakePictureCredentialDialog();
        dialog.show(fragmentManager, "");
    }

    @Override
    public void onDialogPositiveClick() {
        // Kept in a field because onActivityResult reads the photo path from it.
        mCamera = new CameraComponent(requireActivity(), getContext());
        mCamera.dispatchTakePictureIntent();
    }

    @Override
    public void onDialogNegativeClick() {
        // Declining opens the dialog again, so the credential photo step can't be skipped this
        // way.
        showPictureCredentialDialog();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled capture prompts again instead of finishing.
        if (requestCode == CameraComponent.REQUEST_IMAGE_CAPTURE) {
            if (resultCode == Activity.RESULT_OK) {
                // The photo path is stored under CREDENTIAL_IMAGE_PATH before completing, which
                // adds the document type and emits the JSON that finishes the activity.
                mOcrScannerViewModel.addExtraData(
                        Field.CREDENTIAL_IMAGE_PATH.name(),
                        mCamera.getPath());
                mOcrScannerViewModel.completedExtraction();
            } else {
                showPictureCredentialDialog();
            }
        }
    }

    @Override
    public void onDetach() {
        // Removes the back callback in case back was never pressed, since it was registered
        // without a lifecycle owner.
        mOnBackPressedCallback.remove();
        mOnBackPressedCallback = null;

        // Undoes the fullscreen flag set in onViewCreated.
        requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onDetach();
    }
}
