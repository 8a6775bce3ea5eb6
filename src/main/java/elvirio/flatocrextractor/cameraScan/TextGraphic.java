/*
 * Draws one recognized text element onto a GraphicOverlay as white 32 px text at the element's
 * position in view coordinates. The constructor prepares the paints and asks for a redraw. draw
 * then paints the text on the canvas it is given.
 */
package elvirio.flatocrextractor.cameraScan;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.google.firebase.ml.vision.text.FirebaseVisionText;

public class TextGraphic extends GraphicOverlay.Graphic {

    private static final float TEXT_SIZE = 32.0f;
    private static final int TEXT_COLOR = Color.WHITE;
    private static final float STROKE_WIDTH = 0.0f;
    private final Paint mRectPaint;
    private final Paint mTextPaint;
    private final FirebaseVisionText.Element mText;

    /**
     * Constructor del component
     */
    public TextGraphic(GraphicOverlay mOverlay, FirebaseVisionText.Element text) {
        super(mOverlay);

        mText = text;
        mRectPaint = new Paint();
        mRectPaint.setColor(TEXT_COLOR);
        mRectPaint.setStyle(Paint.Style.STROKE);
        mRectPaint.setStrokeWidth(STROKE_WIDTH);

        mTextPaint = new Paint();
        mTextPaint.setColor(TEXT_COLOR);
        mTextPaint.setTextSize(TEXT_SIZE);
        // Redraw the overlay, as this graphic has been added
        postInvalidate();
    }

    /**
     * Make the overlay
     */
    @Override
    public void draw(Canvas canvas) {
        // A null element passed to the constructor only shows up here, when drawing, and not when
        // the graphic is built.
        if (mText == null) {
            throw new IllegalStateException("Attempting to draw a null mText.");
        }
        // Maps the text bounds to view coordinates.
        RectF rect = new RectF(mText.getBoundingBox());
        // translateX and translateY are inherited from GraphicOverlay.Graphic and map image
        // coordinates to view coordinates, so each edge is mapped on its own.
        rect.left = translateX(rect.left);
        rect.top = translateY(rect.top);
        rect.right = translateX(rect.right);
        rect.bottom = translateY(rect.bottom);

        // The text baseline sits on the box's bottom edge, starting at its left edge. The mapped
        // top and right edges do not affect where it is drawn.
        canvas.drawText(mText.getText(), rect.left, rect.bottom, mTextPaint);
    }
}
