/*
 * Makes a view blink: it fades from transparent to opaque over 700 ms, then reverses, forever,
 * after a 20 ms start offset.
 */
package elvirio.flatocrextractor.components.ocr;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public class ViewAnimator {

    /**
     * Makes blink animation at "on device" text to see it
     */
    public void setBlinkAnimation(View pView) {
        Animation lAnimation = new AlphaAnimation(0.0f, 1.0f);
        lAnimation.setDuration(700);
        lAnimation.setStartOffset(20);
        lAnimation.setRepeatMode(Animation.REVERSE);
        lAnimation.setRepeatCount(Animation.INFINITE);
        pView.startAnimation(lAnimation);
    }
}
