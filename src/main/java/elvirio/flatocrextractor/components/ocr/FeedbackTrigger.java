package elvirio.flatocrextractor.components.ocr;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaActionSound;
import android.os.Vibrator;

public class FeedbackTrigger {

    private Context _context;
    private MediaActionSound _sound;

    public FeedbackTrigger(Context pCtx) {
        this._context = pCtx;
    }

    /**
     * Vibrates after successfully detecting text block.
     * @param pMs  Time in millis
     */
    public void vibrate(long pMs) {
        // The vibrator service may be absent on some devices, hence the null check.
        Vibrator lVibratorService = (Vibrator) _context.getSystemService(Context.VIBRATOR_SERVICE);

        if(lVibratorService != null)
        lVibratorService.vibrate(pMs);
    }

    public void playSound(int pSound) {
        AudioManager lAudioService = (AudioManager) _context.getSystemService(Context.AUDIO_SERVICE);

        if(lAudioService != null) {
            // Sound is played only in normal ringer mode, so silent and vibrate modes stay quiet.
            switch (lAudioService.getRingerMode()) {
                case AudioManager.RINGER_MODE_NORMAL:
                    // pSound must be one of the MediaActionSound constants; one player is reused.
                    if (_sound == null) _sound = new MediaActionSound();
                    _sound.play(pSound);
                    break;
            }
        }
    }
}
