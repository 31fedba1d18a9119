/*
 * Full-screen wait shown when the network is lost. It reuses the blocked layout's button to open
 * Wi-Fi settings and finishes once a connection is seen, either from a network event while resumed
 * or from the check in onResume.
 */
package sim.hidevpn.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import sim.hidevpn.R;
import sim.hidevpn.utils.EventBusHelper;
import sim.hidevpn.utils.NetworkState;

/**
 * Extends AppCompatActivity directly, so it has none of BaseActivity's auth handling and registers
 * on the bus itself.
 */
public class WaitNetworkActivity extends AppCompatActivity {

    public static void start(Context context) {
        Intent intent = new Intent(context, WaitNetworkActivity.class);
        // NEW_TASK lets callers start it from a non-activity context too.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blocked);
        // The layout is shared with StarterActivity, so its message view keeps whatever text the
        // layout gives it.
        findViewById(R.id.networkSettingsButton).setOnClickListener(settingsClickListener);
    }

    private final View.OnClickListener settingsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.networkSettingsButton:
                    startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        }
    };

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(NetworkState.NetworkStateChange event) {
        // Only a report that the network is back closes the screen; a report of loss is ignored.
        if (event.connected) {
            finish();
        }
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
        // The network may have come back while paused, e.g. in the Wi-Fi settings.
        if (NetworkState.isConnected(this)) {
            finish();
        }
    }
}
