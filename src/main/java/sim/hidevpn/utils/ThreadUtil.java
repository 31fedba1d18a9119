/*
 * Sleeps the current thread, returning early without any exception if interrupted.
 */
package sim.hidevpn.utils;

public class ThreadUtil {
    private static final String TAG = ThreadUtil.class.getSimpleName();

    private ThreadUtil() {
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }
}
