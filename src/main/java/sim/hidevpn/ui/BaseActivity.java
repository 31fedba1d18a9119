/*
 * Base activity that, while resumed, is registered on the event bus and reacts to three
 * AuthManager events by opening the banned, login or registration-unavailable screen. Registration
 * happens in onResume and is removed in onPause, so these events reach a screen only while it is
 * in the foreground. ThreadMode.MAIN runs each handler on the main thread, where starting an
 * activity is allowed.
 */
package sim.hidevpn.ui;

import android.support.v7.app.AppCompatActivity;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import sim.hidevpn.auth.AuthManager;
import sim.hidevpn.auth.ui.BannedActivity;
import sim.hidevpn.auth.ui.LoginActivity;
import sim.hidevpn.auth.ui.RegisterUnavailableActivity;
import sim.hidevpn.utils.EventBusHelper;

public class BaseActivity extends AppCompatActivity {

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AuthManager.TokenReset event) {
        BannedActivity.start(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AuthManager.AuthRequired event) {
        LoginActivity.start(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AuthManager.RequestFailed event) {
        RegisterUnavailableActivity.start(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBusHelper.unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventBusHelper.register(this);
    }
}
