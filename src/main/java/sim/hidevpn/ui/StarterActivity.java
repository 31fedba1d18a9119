/*
 * Entry screen that waits for a network and a valid token before opening MainActivity.
 * refreshState runs on each resume and on each token or network event received while resumed. When
 * offline, it shows a wait message and a Wi-Fi settings button. When online, it starts
 * authentication if there is no valid token; once a later event finds a valid token, it finishes
 * and opens the main screen.
 */
package sim.hidevpn.ui;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import sim.hidevpn.App;
import sim.hidevpn.R;
import sim.hidevpn.auth.AuthManager;
import sim.hidevpn.main.ui.MainActivity;
import sim.hidevpn.utils.NetworkState;

public class StarterActivity extends BaseActivity {

    private TextView messageView;
    private View settingsButton;
    /**
     * Set when the switch to MainActivity starts, so repeated events before the pause cannot open
     * it twice.
     */
    private boolean navigating;

    public static void start(Context context) {
        Intent intent = new Intent(context, StarterActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(intent);
    }

    public static PendingIntent createPendingIntent(Context context) {
        Intent intent = new Intent(context, StarterActivity.class);
        // setFlags replaces all flags, unlike the addFlags in start. NEW_TASK is needed because a
        // PendingIntent can be fired from outside any activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blocked);
        messageView = findViewById(R.id.messageTextView);
        settingsButton = findViewById(R.id.networkSettingsButton);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When the user returns, the next resume calls refreshState, so the screen updates
                // even if no event arrived.
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AuthManager.TokenUpdated event) {
        refreshState();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(NetworkState.NetworkStateChange event) {
        refreshState();
    }

    // Once online, authenticates if needed, then opens the main screen a single time
    private void refreshState() {
        boolean connected = NetworkState.isConnected(this);
        messageView.setText(connected ? R.string.loading : R.string.wait_inet);
        settingsButton.setVisibility(connected ? View.GONE : View.VISIBLE);
        if (connected) {
            if (!App.getAuth().hasValidToken()) {
                // The outcome is expected as a TokenUpdated event, which runs refreshState again.
                App.getAuth().authenticate();
            } else if (!navigating) {
                navigating = true;
                finish();
                MainActivity.start(this);
                overridePendingTransition(0, 0);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshState();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the flag lets a later resume of this same instance open MainActivity again.
        navigating = false;
    }
}
