package elvirio.flatocrextractor.camera;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import elvirio.flatocrextractor.cameraScan.GraphicOverlay;

import com.google.firebase.ml.vision.text.FirebaseVisionText;

/**
 * Graphic instance for rendering a recognized text element within an associated graphic
 * overlay view.
 */
public class TextGraphic extends GraphicOverlay.Graphic {

    private static final int TEXT_COLOR = Color.WHITE;
    /**
     * Paint text size is in raw pixels, so glyphs do not scale with screen density.
     */
    private static final float TEXT_SIZE = 32f;
    /**
     * Zero width draws a one-pixel hairline whatever the canvas scale.
     */
    private static final float STROKE_WIDTH = 0.0f;

    private final Paint mRectPaint;
    private final Paint mTextPaint;
    private final FirebaseVisionText.Element mText;

    public TextGraphic(GraphicOverlay overlay, FirebaseVisionText.Element text) {
        super(overlay);

        mText = text;

        mRectPaint = new Paint();
        mRectPaint.setColor(TEXT_COLOR);
        mRectPaint.setStyle(Paint.Style.STROKE);
        mRectPaint.setStrokeWidth(STROKE_WIDTH);

        mTextPaint = new Paint();
        mTextPaint.setColor(TEXT_COLOR);
        mTextPaint.setTextSize(TEXT_SIZE);

        // Redraw the overlay, as this graphic has been added.
        postInvalidate();
    }

    /**
     * Draws the element's text at the bottom-left corner of its bounding box on the supplied canvas.
     */
    @Override
    public void draw(Canvas canvas) {
        // mText is final, so this fires only when the constructor was given null.
        if (mText == null) {
            throw new IllegalStateException("Attempting to draw a null mText.");
        }

        // Maps the element's bounding box into view coordinates.
        RectF rect = new RectF(mText.getBoundingBox());
        // Edges are translated one by one; the text baseline later sits on the mapped bottom edge.
        rect.left = translateX(rect.left);
        rect.top = translateY(rect.top);
        rect.right = translateX(rect.right);
        rect.bottom = translateY(rect.bottom);

        // Renders the text at the bottom of the box.
        canvas.drawText(mText.getText(), rect.left, rect.bottom, mTextPaint);
    }
}
