/*
 * Calls a listener repeatedly, spaced by an interval, by posting message 0 to a handler that
 * re-posts it after each tick while the running flag is set. The handler holds the timer only
 * weakly, and stop clears pending messages. Subclasses that pass no listener can override
 * notifyTick.
 */
package sim.hidevpn.utils;

import android.os.Bundle;

public class RepeatingTimer {
    private final TickListener callback;
    private final TimerHandler handler;
    private int interval;
    private boolean running;

    protected RepeatingTimer(int interval) {
        this(interval, null);
    }

    public RepeatingTimer(int interval, TickListener callback) {
        this.interval = interval;
        this.callback = callback;
        // The handler binds to the calling thread's Looper, so the timer must be built on a looper
        // thread, and ticks run there.
        handler = new TimerHandler(this);
    }

    protected void notifyTick() {
        if (callback != null) {
            callback.onTick();
        }
    }

    public void setInterval(int interval) {
        this.interval = interval;
        if (running) {
            restart();
        }
    }

    public void start() {
        if (!running) {
            running = true;
            // The first tick comes one interval after start, not at once; start does nothing while
            // already running.
            handler.sendEmptyMessageDelayed(0, interval);
        }
    }

    public void stop() {
        running = false;
        handler.removeMessages(0);
    }

    public void restart() {
        handler.removeMessages(0);
        handler.sendEmptyMessageDelayed(0, interval);
        running = true;
    }

    public interface TickListener {
        void onTick();
    }

    private static class TimerHandler extends WeakHandler<RepeatingTimer> {

        private TimerHandler(RepeatingTimer h) {
            super(h);
        }

        @Override
        public void onMessage(RepeatingTimer h, int msg, Bundle data) {
            if (h.running) {
                h.notifyTick();
                // Re-posting after the callback makes each period the interval plus the callback's
                // run time.
                h.handler.sendEmptyMessageDelayed(0, h.interval);
            }
        }
    }
}
