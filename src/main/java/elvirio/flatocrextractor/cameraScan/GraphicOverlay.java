package elvirio.flatocrextractor.cameraScan;

import android.content.Context;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * View over the camera preview that draws its graphics, scaled from preview coordinates to view
 * coordinates.
 */
public class GraphicOverlay extends View {

    /**
     * Guards the graphics list and the preview size and facing, since graphics may be added from
     * other threads while onDraw iterates.
     */
    private final Object mLock = new Object();
    private final List<Graphic> mGraphics = new ArrayList<>();
    private int mPreviewWidth;
    private int mPreviewHeight;
    private int mFacing = Camera.CameraInfo.CAMERA_FACING_BACK;

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * One item drawn over the preview; subclasses draw in view coordinates through translateX and
     * translateY.
     */
    public abstract static class Graphic {
        private final GraphicOverlay mOverlay;

        public Graphic(GraphicOverlay overlay) {
            mOverlay = overlay;
        }

        public abstract void draw(Canvas canvas);

        /**
         * Maps a horizontal preview coordinate to the view, mirrored for the front camera.
         */
        public float translateX(float x) {
            // With a view 1080 wide and a preview 480 wide, the scale is 2.25: x 100 maps to 225,
            // or to 1080 - 225 = 855 for the front camera.
            float scaled = x * mOverlay.getWidthScale();
            return mOverlay.mFacing == Camera.CameraInfo.CAMERA_FACING_FRONT ? mOverlay.getWidth() - scaled : scaled;
        }

        public float translateY(float y) {
            return y * mOverlay.getHeightScale();
        }

        public void postInvalidate() {
            mOverlay.postInvalidate();
        }
    }

    public void clear() {
        synchronized (mLock) {
            mGraphics.clear();
        }
        // postInvalidate can be called from any thread, and it is called outside the lock.
        postInvalidate();
    }

    public void add(Graphic graphic) {
        synchronized (mLock) {
            mGraphics.add(graphic);
        }
        postInvalidate();
    }

    /**
     * Sets the size of the preview frames and the camera facing that graphics are mapped from.
     */
    public void setCameraInfo(int previewWidth, int previewHeight, int facing) {
        synchronized (mLock) {
            mPreviewWidth = previewWidth;
            mPreviewHeight = previewHeight;
            mFacing = facing;
        }
        postInvalidate();
    }

    private float getWidthScale() {
        // Before setCameraInfo the preview size is 0, so the scale falls back to 1 instead of
        // dividing by zero.
        return mPreviewWidth > 0 ? (float) getWidth() / mPreviewWidth : 1.0f;
    }

    private float getHeightScale() {
        return mPreviewHeight > 0 ? (float) getHeight() / mPreviewHeight : 1.0f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        synchronized (mLock) {
            // Graphics are drawn in the order they were added, so later ones are drawn over
            // earlier ones.
            for (Graphic graphic : mGraphics) {
                graphic.draw(canvas);
            }
        }
    }
}
