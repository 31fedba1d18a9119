/*
 * A Uri added by hand that carries a probe state. It starts at STATE_NONE, reset returns it there,
 * and the probe callbacks set STATE_CONNECTED or STATE_FAILURE.
 */
package sim.hidevpn.cache.model;

public class PrivateUri extends Uri {
    public static final int STATE_NONE = 0;
    public static final int STATE_FAILURE = 1;
    public static final int STATE_CONNECTED = 2;

    private int state = STATE_NONE;

    public PrivateUri(String url, int rating) {
        super(url, rating);
    }

    public int getState() {
        return state;
    }

    public void reset() {
        state = STATE_NONE;
    }

    public void markFailed() {
        state = STATE_FAILURE;
    }

    public void markConnected() {
        state = STATE_CONNECTED;
    }
}
