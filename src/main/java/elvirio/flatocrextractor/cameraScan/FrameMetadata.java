package elvirio.flatocrextractor.cameraScan;

/**
 * Describes one preview frame: its size, its rotation in quarter turns and the camera facing.
 */
public class FrameMetadata {

    private final int mWidth;
    private final int mHeight;
    private final int mRotation;
    private final int mCameraFacing;

    /**
     * Width and height are the unrotated preview size. Rotation is in quarter turns, 0 to 3, and
     * facing is a Camera.CameraInfo value.
     */
    public FrameMetadata(int width, int height, int rotation, int cameraFacing) {
        mWidth = width;
        mHeight = height;
        mRotation = rotation;
        mCameraFacing = cameraFacing;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public int getRotation() {
        return mRotation;
    }

    public int getCameraFacing() {
        return mCameraFacing;
    }
}
