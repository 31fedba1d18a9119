package sim.hidevpn.ui;

import android.support.v4.app.Fragment;

import sim.hidevpn.utils.EventBusHelper;

/**
 * Event registration follows onResume and onPause, each after its super call.
 */
public class NetworkTrackingFragment extends Fragment {

    @Override
    public void onResume() {
        super.onResume();
        EventBusHelper.register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBusHelper.unregister(this);
    }
}
