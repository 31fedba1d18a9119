/*
 * Thread base class with a one-way state of none, then running, then dead; subclasses call
 * setRunning and setDead, and any backward or repeated step throws IllegalStateException.
 */
package sim.hidevpn.utils;

public class StatefulThread extends Thread {
    protected static final int STATE_NONE = 0;
    protected static final int STATE_RUNNING = 1;
    protected static final int STATE_DEAD = 2;
    /**
     * volatile so that a state set on one thread is seen by other threads.
     */
    protected volatile int state = STATE_NONE;

    protected void setRunning() {
        if (state == STATE_NONE) {
            state = STATE_RUNNING;
        } else {
            throw new IllegalStateException("Can't change state from " + state + " to RUNNING");
        }
    }

    protected void setDead() {
        if (state == STATE_NONE || state == STATE_RUNNING) {
            state = STATE_DEAD;
        } else {
            throw new IllegalStateException("Can't change state from " + state + " to DEAD");
        }
    }
}
