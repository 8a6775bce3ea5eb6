/*
 * Checks FeedbackTrigger against Robolectric's shadows. vibrate must reach the system vibrator
 * with the given duration, and playSound must play only when the ringer mode is normal.
 */
package elvirio.flatocrextractor.components.ocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaActionSound;
import android.os.Vibrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaActionSound;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTriggerTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    private final FeedbackTrigger mFeedbackTrigger = new FeedbackTrigger(mContext);

    @Test
    public void vibrateReachesTheVibrator() {
        mFeedbackTrigger.vibrate(200);

        Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
        // The shadow records the last vibration, so both its running state and its 200 ms length
        // are checked.
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(200, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void soundPlaysOnlyInNormalRingerMode() {
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);

        // Silent mode is set first, so a zero count shows the sound was suppressed.
        audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        mFeedbackTrigger.playSound(MediaActionSound.SHUTTER_CLICK);
        assertEquals(0, ShadowMediaActionSound.getPlayCount(MediaActionSound.SHUTTER_CLICK));

        // The same call after switching to normal mode raises the count from 0 to 1.
        audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        mFeedbackTrigger.playSound(MediaActionSound.SHUTTER_CLICK);
        assertEquals(1, ShadowMediaActionSound.getPlayCount(MediaActionSound.SHUTTER_CLICK));
    }
}
