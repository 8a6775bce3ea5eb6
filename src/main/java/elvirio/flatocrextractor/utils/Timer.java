/*
 * Countdown timer driven by a Handler that posts one message type to itself. start fixes an
 * absolute end time from elapsedRealtime; each message recomputes the time left, calls onTick and
 * schedules the next message, until the time left reaches zero and onTimerFinish runs. TimerState
 * governs which calls take effect. The public methods and handleMessage all lock the instance, so
 * state changes never interleave with a tick. pause keeps the remaining time for a later start,
 * stop resets it to the full duration, and cancel is final and drops the Handler. The no-argument
 * Handler binds to the Looper of the thread that constructs the Timer.
 */
package elvirio.flatocrextractor.utils;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

public abstract class Timer {
    /**
     * 时长
     **/
    private final long mMillisInFuture;// 计时器总时长
    /**
     * 倒计时的间隔（通过onTick()回调）
     **/
    private final long mCountdownInterval;
    /**
     * 当前剩余时间
     **/
    private long mCurrentRemainTime;
    /**
     * 暂停/停止/运行/取消
     */
    private TimerState mTimerState = TimerState.NOT_STARTED;
    /**
     * 计时停止时刻
     */
    private long mStopTimeInFuture;
    /**
     * 处理倒计时的及时性
     **/
    private static final int MSG = 1;

    /**
     * A new timer starts NOT_STARTED with the full duration remaining.
     */
    public Timer(long millisInFuture, long countDownInterval) {
        // 参数为计时器总时长，还有计时间隔
        this.mMillisInFuture = millisInFuture;
        this.mCountdownInterval = countDownInterval;
        this.mCurrentRemainTime = millisInFuture;
    }

    public synchronized Timer start() {

        /**
         * 如果当前计时器已经被取消，那么不允许开始
         */
        if (mTimerState == TimerState.CANCELLED) {
            throw new IllegalStateException("Cannot start a cancelled Timer.");
        }

        /**
         * 如果当前计时已经开始，那么当前正在运行的计时器将会正常运行
         */
        if (mTimerState == TimerState.RUNNING) {
            // Calling start while running neither restarts nor reschedules.
            return this;
        }

        // 如果计时总时长小于等于0或者当前剩余时间小于等于0，那么直接计时结束
        if (mMillisInFuture <= 0 || mCurrentRemainTime <= 0) {
            mTimerState = TimerState.FINISHED;
            mHandler.removeMessages(MSG);
            // This path relies on the default onTimerFinish to restore the remaining time; an
            // override that skips super leaves it at zero or below, so every later start finishes
            // at once.
            onTimerFinish();
            return this;
        } else {
            /// 1.计时器在已经启动状态。
            if (this.mTimerState == TimerState.PAUSED) {
                // 暂停-已经启动状态，那么计算计时器能够结束的时刻
                this.mStopTimeInFuture = SystemClock.elapsedRealtime() + this.mCurrentRemainTime;
            } else {
                // 2.计时器为停止、完成、未开始状态时，都需要重新定义计时结束时间
                this.mStopTimeInFuture = SystemClock.elapsedRealtime() + this.mMillisInFuture;
            }
            // 计时状态更改为运行
            this.mTimerState = TimerState.RUNNING;
            // The first message goes out immediately, so onTick fires at once. After a pause the
            // end time is now plus mCurrentRemainTime, which is the value recorded at the last
            // tick, not at the moment of pausing. For example, if the last tick saw 7000 ms and
            // the pause came 500 ms later, the timer resumes with 7000 ms.
            mHandler.sendMessage(mHandler.obtainMessage(MSG));
            return this;
        }
    }

    public synchronized void pause() {
        // 如果已经取消，那么抛出异常
        if (mTimerState == TimerState.CANCELLED) {
            throw new IllegalStateException("Cannot pause a cancelled Timer.");
        }

        if (mTimerState == TimerState.PAUSED
                || mTimerState == TimerState.STOPPED
                || mTimerState == TimerState.NOT_STARTED
                || mTimerState == TimerState.FINISHED) {
            return;
        } else {
            // 设置计时器状态为暂停
            mTimerState = TimerState.PAUSED;
            // 取消定时器的所有计时操作
            mHandler.removeMessages(MSG);
            // Removing queued messages ends the tick loop; start re-arms it.
            onTimerPause();
        }
    }

    public synchronized void stop() {
        // 如果已经取消，那么抛出异常
        if (mTimerState == TimerState.CANCELLED) {
            throw new IllegalStateException("Cannot stop a cancelled Timer.");
        }

        if (mTimerState == TimerState.STOPPED
                || mTimerState == TimerState.NOT_STARTED
                || mTimerState == TimerState.FINISHED) {
            return;
        } else {
            // 设置计时器为停止状态
            mTimerState = TimerState.STOPPED;
            // 取消定时器的所有计时操作
            mHandler.removeMessages(MSG);
            // 重置计时器剩余时间为计时总时长，表示该计时器被停止时，不会继续上一次的计时剩余时间，即最初状态
            mCurrentRemainTime = mMillisInFuture;
            // The callback receives the full duration, because the remaining time was just reset,
            // so the next start runs from the beginning.
            onTimerStop(mCurrentRemainTime);
        }
    }

    public synchronized void cancel() {
        // 如果已经取消，那么直接返回
        if (mTimerState == TimerState.CANCELLED) {
            return;
        }

        // 设置计时器为取消状态
        mTimerState = TimerState.CANCELLED;
        // 取消定时器的所有计时操作
        mHandler.removeMessages(MSG);

        // Once cancelled, start, pause and stop throw IllegalStateException before they touch the
        // Handler, which is null from here on.
        onTimerCancelled();

        // 释放Handler资源
        mHandler = null;
    }

    public TimerState getState() {
        return mTimerState;
    }

    // 每次计时间隔中的动作（通过回调实现，这样使用者可以自定义）
    public void onTick(long millisUntilFinished) {

    }

    // 计时结束后操作（通过回调实现，这样使用者可以自定义）
    public void onTimerFinish() {
        // 一般结束后，都将当前剩余时长重置为初始时长
        this.mCurrentRemainTime = this.mMillisInFuture;
    }

    // 计时停止后操作（通过回调实现，这样使用者可以自定义）
    public void onTimerStop(long millisInFuture) {

    }

    // 计时暂停后操作（通过回调实现，这样使用者可以自定义）
    public void onTimerPause() {

    }

    // 计时取消后操作
    public void onTimerCancelled() {

    }

    /**
     * 处理倒计时的及时性
     **/
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Takes the same lock as the public methods, so a pause or stop cannot land halfway
            // through a tick.
            synchronized (Timer.this) {
                // 如果当前计时器处于取消、暂停、停止状态，那么直接返回，不在执行逻辑
                if (mTimerState == TimerState.CANCELLED
                        || mTimerState == TimerState.PAUSED
                        || mTimerState == TimerState.STOPPED) {
                    // Drops a message already dispatched before pause, stop or cancel took effect;
                    // no next message is sent, so the loop ends.
                    return;

                }

                // 获取计时器中剩余时间
                long millisLeft = mStopTimeInFuture - SystemClock.elapsedRealtime();
                // 记录计时器中剩余时间
                mCurrentRemainTime = millisLeft;
                // Example with a 3500 ms total and a 1000 ms interval: ticks report about 3500,
                // 2500, 1500 and then 500; the 500 ms delay that follows lands here and finishes
                // the timer.
                if (millisLeft <= 0) {
                    // 计时结束
                    mTimerState = TimerState.FINISHED;
                    // 表示定时器执行计时结束的逻辑操作
                    // 移除其他的计时信号
                    mHandler.removeMessages(MSG);
                    // 重置计时器剩余时间为计时总时长，表示该计时器被完成后，该计时器应该重置
                    mCurrentRemainTime = mMillisInFuture;
                    // The state is FINISHED before the callback runs, so calling start inside
                    // onTimerFinish begins a fresh run.
                    onTimerFinish();
                } else if (millisLeft < mCountdownInterval) {
                    // 计时小于计时间隔
                    // 我们在定时器中不是每隔一个计时间隔发送一个计时信号，而是需要控制在多久后发送下一个计时信号
                    // 那么该值应该为剩余时间，因为剩余时间小于计时间隔，则应该下次间隔就是计时结束设置的时间
                    long lastTickStart = SystemClock.elapsedRealtime();
                    // 该计时间隔中动作
                    onTick(millisLeft);

                    // 计算发送下次计时信号的延迟（扣除onTick的耗时）
                    long delay = millisLeft - (SystemClock.elapsedRealtime() - lastTickStart);

                    // 当该计时间隔时间逻辑处理时间长于等于剩余时间时，该值应该为0
                    if (delay < 0) {
                        // A zero delay fires the next message at once, and it then takes the
                        // finish branch.
                        delay = 0;
                    }

                    // 发送下次计时信号
                    sendMessageDelayed(obtainMessage(MSG), delay);
                } else {
                    // 计时大于计时间隔
                    // 我们在定时器中不是每隔一个计时间隔发送一个计时信号，而是需要控制在多久后发送下一个计时信号
                    // 那么该值应该为计时间隔
                    long lastTickStart = SystemClock.elapsedRealtime();
                    // 该计时间隔中动作
                    onTick(millisLeft);

                    // 计算发送下次计时信号的延迟（扣除onTick的耗时）
                    long delay = mCountdownInterval - (SystemClock.elapsedRealtime() - lastTickStart);

                    // 当该计时间隔时间逻辑处理时间长于计时间隔时，那么如果继续拿计时间隔减去逻辑处理的时间，相当于是返回了负值
                    // 所以需要处理一下，使下次计时信号落在之后的某个计时间隔中
                    while (delay < 0) {
                        // Keeps ticks on interval boundaries and skips missed ones. Example: with
                        // a 1000 ms interval and an onTick that takes 2300 ms, the delay goes
                        // -1300, -300, 700.
                        delay += mCountdownInterval;
                    }

                    // 发送下次计时信号
                    sendMessageDelayed(obtainMessage(MSG), delay);
                }
            }
        }
    };

    /**
     * 计时状态
     * <p>
     * running：正在运行
     * paused：暂停
     * stopped：停止
     * finished：完成
     * cancelled：取消
     * notStarted：未开始
     */

    public enum TimerState {
        RUNNING,
        PAUSED,
        STOPPED,
        FINISHED,
        CANCELLED,
        NOT_STARTED
    }
}
