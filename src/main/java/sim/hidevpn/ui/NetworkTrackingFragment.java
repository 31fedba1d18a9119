package sim.hidevpn.ui;

import android.support.v4.app.l;

import sim.hidevpn.utils.EventBusHelper;

/**
 * Event registration follows r and s, each after its super call.
 */
public class NetworkTrackingFragment extends l {

    @Override
    public void r() {
        super.r();
        EventBusHelper.register(this);
    }

    @Override
    public void s() {
        super.s();
        EventBusHelper.unregister(this);
    }
}
