/*
 * Wraps a SurfaceView that fills the whole view, and starts the camera source only once two
 * conditions hold: start has been called and the surface exists. Either start or surfaceCreated
 * may come first, and whichever comes second opens the camera. The overlay then gets the preview
 * size in upright orientation, and the request is cleared. Losing the surface only marks it
 * unavailable; stopping the camera is left to stop and release.
 */
package elvirio.flatocrextractor.cameraScan;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.IOException;

/**
 * Holds the surface that shows the camera preview, and starts the camera source once that surface
 * exists.
 */
public class CameraSourcePreview extends ViewGroup {

    private final SurfaceView mSurfaceView;
    private boolean mStartRequested;
    private boolean mSurfaceAvailable;
    private CameraSource mCameraSource;
    private GraphicOverlay mOverlay;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);

        mSurfaceView = new SurfaceView(context);
        mSurfaceView.getHolder().addCallback(new SurfaceCallback());
        addView(mSurfaceView);
    }

    public void start(CameraSource cameraSource, GraphicOverlay overlay) throws IOException {
        mOverlay = overlay;
        mCameraSource = cameraSource;
        // Recorded so that, if the surface is not ready yet, surfaceCreated can start the camera
        // later.
        mStartRequested = true;
        startIfReady();
    }

    public void stop() {
        if (mCameraSource != null) {
            mCameraSource.stop();
        }
    }

    public void release() {
        if (mCameraSource != null) {
            mCameraSource.release();
            // Dropping the source makes later stop and release calls do nothing.
            mCameraSource = null;
        }
    }

    private void startIfReady() throws IOException {
        if (mStartRequested && mSurfaceAvailable) {
            mCameraSource.start(mSurfaceView.getHolder());

            // Frames are turned upright before recognition, so a quarter-turned preview maps to
            // the overlay with its sides swapped.
            Camera.Size size = mCameraSource.getPreviewSize();
            // Odd quarter turns swap the sides: a 640x480 preview at rotation 1 is given to the
            // overlay as 480x640.
            if (mCameraSource.getRotation() % 2 == 1) {
                mOverlay.setCameraInfo(size.height, size.width, mCameraSource.getFacing());
            } else {
                mOverlay.setCameraInfo(size.width, size.height, mCameraSource.getFacing());
            }
            mOverlay.clear();
            // Cleared only after start succeeds; if start throws, the request stays, and the next
            // surfaceCreated tries again.
            mStartRequested = false;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        mSurfaceView.layout(0, 0, right - left, bottom - top);
    }

    private class SurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(SurfaceHolder surface) {
            mSurfaceAvailable = true;
            try {
                startIfReady();
            } catch (IOException e) {
                // SurfaceHolder.Callback methods cannot throw IOException, so a failed start is
                // only printed here.
                e.printStackTrace();
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surface) {
            // The camera is not stopped here; only a later surfaceCreated with a pending request
            // starts it again.
            mSurfaceAvailable = false;
        }
    }
}
