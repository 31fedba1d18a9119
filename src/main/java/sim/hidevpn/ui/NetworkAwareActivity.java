/*
 * Closes screens that need a connection. A screen resumed without a network finishes, and a
 * network loss reported while resumed opens WaitNetworkActivity on top.
 */
package sim.hidevpn.ui;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import sim.hidevpn.utils.NetworkState;

public class NetworkAwareActivity extends BaseActivity {

    @Override
    protected void onResume() {
        super.onResume();

        if (!NetworkState.isConnected(this)) {
            finish();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(NetworkState.NetworkStateChange event) {
        if (!event.connected) {
            WaitNetworkActivity.start(this);
        }
    }
}
