/*
 * Opens one hardware camera, sets its preview format to NV21, turns the on-screen preview upright
 * and records the quarter turns that make frames upright. It then feeds preview frames through two
 * reusable buffers. Each frame is wrapped with a FrameMetadata of preview size, rotation and
 * facing, and is handed with the overlay to the callback if one is set; its buffer is then queued
 * again. start must run before getPreviewSize or getRotation mean anything. stop releases the
 * camera, and release also drops the callback.
 */
package elvirio.flatocrextractor.cameraScan;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Runs the camera preview on a surface and hands every NV21 preview frame, with its metadata, to
 * the frame callback.
 */
@SuppressWarnings("deprecation")
public class CameraSource {

    private final Context mContext;
    private final GraphicOverlay mGraphicOverlay;
    private int mFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
    private Camera mCamera;
    private Camera.Size mPreviewSize;
    /**
     * Quarter turns from 0 to 3, set by setRotation during start, and 0 until the first start.
     */
    private int mRotation;
    private OnFrameReceivedCallback mOnFrameReceivedCallback;

    public CameraSource(Context context, GraphicOverlay graphicOverlay) {
        mContext = context;
        mGraphicOverlay = graphicOverlay;
        mGraphicOverlay.clear();
    }

    /**
     * @param facing Camera.CameraInfo.CAMERA_FACING_BACK (0) or CAMERA_FACING_FRONT (1)
     */
    public void setFacing(int facing) {
        mFacing = facing;
    }

    public int getFacing() {
        return mFacing;
    }

    public Camera.Size getPreviewSize() {
        return mPreviewSize;
    }

    /**
     * @return the quarter turns that make the frames upright
     */
    public int getRotation() {
        return mRotation;
    }

    public void setOnFrameReceivedCallback(OnFrameReceivedCallback onFrameReceivedCallback) {
        mOnFrameReceivedCallback = onFrameReceivedCallback;
    }

    /**
     * Opens the camera of the chosen facing and starts its preview on the surface.
     */
    public synchronized CameraSource start(SurfaceHolder surfaceHolder) throws IOException {
        // A second start while the camera is open keeps the running preview and its settings, so a
        // new facing takes effect only after stop.
        if (mCamera != null) {
            return this;
        }

        int cameraId = getIdForFacing(mFacing);
        // getIdForFacing gives -1 when no camera has the requested facing, and then nothing is
        // opened.
        if (cameraId == -1) {
            throw new IOException("Could not find requested camera.");
        }
        mCamera = Camera.open(cameraId);

        Camera.Parameters parameters = mCamera.getParameters();
        parameters.setPreviewFormat(ImageFormat.NV21);
        mCamera.setParameters(parameters);
        // Only the format is changed, so the size is whatever the camera's parameters already
        // hold, read back after setParameters.
        mPreviewSize = parameters.getPreviewSize();

        setRotation(cameraId);

        // NV21 uses 12 bits per pixel, so a 640x480 preview needs 640*480*12/8 = 460800 bytes per
        // buffer.
        int bufferSize = mPreviewSize.width * mPreviewSize.height * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8;
        mCamera.setPreviewCallbackWithBuffer(this::onPreviewFrame);
        // With setPreviewCallbackWithBuffer the camera fills only queued buffers; two let one be
        // filled while the other is in the callback.
        mCamera.addCallbackBuffer(new byte[bufferSize]);
        mCamera.addCallbackBuffer(new byte[bufferSize]);
        mCamera.setPreviewDisplay(surfaceHolder);
        mCamera.startPreview();
        return this;
    }

    public synchronized void stop() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.setPreviewCallbackWithBuffer(null);
            mCamera.release();
            mCamera = null;
        }
    }

    public void release() {
        stop();
        // With the callback cleared, a later start shows the preview but passes frames to no one
        // until a callback is set again.
        mOnFrameReceivedCallback = null;
    }

    private void onPreviewFrame(byte[] data, Camera camera) {
        if (mOnFrameReceivedCallback != null) {
            mOnFrameReceivedCallback.onFrameReceived(ByteBuffer.wrap(data),
                    new FrameMetadata(mPreviewSize.width, mPreviewSize.height, mRotation, mFacing),
                    mGraphicOverlay);
        }
        // The buffer goes back in the queue after the callback returns; without this the two
        // buffers run out and frames stop after the second.
        camera.addCallbackBuffer(data);
    }

    /**
     * Turns the preview upright on screen and keeps the rotation, in quarter turns, that makes the
     * frames upright.
     */
    private void setRotation(int cameraId) {
        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        // Display rotation in degrees; ROTATION_0 and any other value leave it at 0.
        int degrees = 0;
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }

        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, cameraInfo);
        int angle;
        int displayAngle;
        // The front sensor's image is mirrored, so its angle adds the display rotation and the
        // preview is turned the other way: orientation 270 with the display at 0 gives angle 270,
        // mRotation 3 and displayAngle 90.
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            angle = (cameraInfo.orientation + degrees) % 360;
            displayAngle = (360 - angle) % 360;
        } else {
            // Back camera: orientation 90 with the display at 90 gives (90 - 90 + 360) % 360 = 0,
            // so neither frames nor preview are turned; the +360 keeps the result non-negative.
            angle = (cameraInfo.orientation - degrees + 360) % 360;
            displayAngle = angle;
        }
        // Sensor orientation and display rotation are both multiples of 90, so this is 0 to 3.
        mRotation = angle / 90;
        mCamera.setDisplayOrientation(displayAngle);
    }

    /**
     * Returns the first camera id, in id order, whose facing matches, or -1 when none does.
     */
    private static int getIdForFacing(int facing) {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == facing) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Receives each preview frame.
     */
    public interface OnFrameReceivedCallback {
        void onFrameReceived(ByteBuffer data, FrameMetadata frameMetadata, GraphicOverlay graphicOverlay);
    }
}
