/*
 * Runs a Timer built with 10000 and 1000 on Robolectric's main looper, moving its clock by hand.
 * Counting onTimerFinish calls checks start, pause, stop and cancel.
 */
package elvirio.flatocrextractor.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TimerTest {

    /**
     * Number of onTimerFinish calls; JUnit makes a new test instance per test, so each test starts
     * at 0.
     */
    private int mFinished;

    private final Timer mTimer = new Timer(10000, 1000) {
        @Override
        public void onTimerFinish() {
            super.onTimerFinish();
            mFinished++;
        }
    };

    private static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * The finish must come exactly at the mark: no call 1 ms before, one call at it, and the state
     * FINISHED.
     */
    private void assertFinishesIn(long millis) {
        advance(millis - 1);
        assertEquals(0, mFinished);
        advance(1);
        assertEquals(1, mFinished);
        assertEquals(Timer.TimerState.FINISHED, mTimer.getState());
    }

    @Test
    public void countsDownOnTheMainLooperThenFinishes() {
        mTimer.start();
        assertFinishesIn(10000);
    }

    @Test
    public void pauseThenStartResumesWithTheRemainingTime() {
        mTimer.start();
        advance(3000);
        // Paused after 3000 ms; the 60000 ms that follow must not count, so the second start
        // finishes 7000 ms later.
        mTimer.pause();
        advance(60000);
        assertEquals(Timer.TimerState.PAUSED, mTimer.getState());

        mTimer.start();
        assertFinishesIn(7000);
    }

    @Test
    public void stopResetsTheTime() {
        mTimer.start();
        advance(3000);
        // Unlike pause, stop makes the next start count the full 10000 ms again.
        mTimer.stop();

        mTimer.start();
        assertFinishesIn(10000);
    }

    /**
     * Once cancelled, the timer refuses a new start with IllegalStateException.
     */
    @Test(expected = IllegalStateException.class)
    public void startAfterCancelThrows() {
        mTimer.start();
        mTimer.cancel();
        mTimer.start();
    }
}
