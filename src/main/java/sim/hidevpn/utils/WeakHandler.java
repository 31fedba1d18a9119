package sim.hidevpn.utils;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * A handler that keeps its target only through a weak reference and dispatches messages
 * only while the target is still reachable.
 *
 * @param <T> the type of the target
 */
public abstract class WeakHandler<T> extends Handler {
    /**
     * Only the target is held weakly, so pending messages don't keep it alive. Messages that
     * arrive after it is collected are dropped silently.
     */
    private WeakReference<T> ref;

    /**
     * Creates the handler.
     *
     * @param ref the target which will be handled later on
     */
    public WeakHandler(T ref) {
        // The implicit super() binds the handler to the calling thread's Looper, which must exist.
        this.ref = new WeakReference<>(ref);
    }

    /**
     * This method is called if the target still exists and should do something now.
     *
     * @param reference the target on which handling should occur
     * @param msg       the value of {@link Message#what}
     * @param data      data which is additionally assigned to the message
     */
    public abstract void onMessage(T reference, int msg, Bundle data);

    /**
     * Where the handling takes place, this method will be automatically called.
     *
     * @param msg the incoming message
     */
    @Override
    public void handleMessage(Message msg) {
        T r = ref.get();
        if (r != null) {
            onMessage(r, msg.what, msg.getData());
        }
    }
}
