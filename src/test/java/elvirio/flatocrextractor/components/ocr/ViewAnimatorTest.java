/*
 * Checks that setBlinkAnimation attaches an AlphaAnimation to the view that repeats without end
 * and reverses on each repeat, so the view fades out and back in.
 */
package elvirio.flatocrextractor.components.ocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewAnimatorTest {

    @Test
    public void blinkAnimationFadesInAndOutForever() {
        View caption = new View(RuntimeEnvironment.getApplication());

        new ViewAnimator().setBlinkAnimation(caption);

        // getAnimation returns the animation attached to the view.
        Animation animation = caption.getAnimation();
        assertTrue(animation instanceof AlphaAnimation);
        assertEquals(Animation.INFINITE, animation.getRepeatCount());
        assertEquals(Animation.REVERSE, animation.getRepeatMode());
    }
}
