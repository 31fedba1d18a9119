/*
 * Classifies connectivity as 0 none, 1 non-Wi-Fi or 2 Wi-Fi; as a broadcast receiver it compares
 * each new class with the one stored in Settings, saves the new one, and posts a
 * NetworkStateChange through EventBusHelper only when the class changed.
 */
package sim.hidevpn.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import sim.hidevpn.settings.Settings;

public class NetworkState extends BroadcastReceiver {
    private static final String TAG = NetworkState.class.getSimpleName();

    public static boolean isConnected(Context context) {
        int type = getNetworkType(context);
        return type == 1 || type == 2;
    }

    // 0 = no connection, 1 = connected through a non-Wi-Fi network, 2 = connected through Wi-Fi
    private static int getNetworkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // Only the CONNECTED state counts, so a network that is still connecting is reported as 0.
        boolean hasNetwork = info != null && info.getState() == NetworkInfo.State.CONNECTED;
        return hasNetwork ? info.getType() == ConnectivityManager.TYPE_WIFI ? 2
                : 1 : 0;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The stored value defaults to 0, so the first broadcast while online posts a change such
        // as 0 to 2; moving from Wi-Fi to mobile data posts 2 to 1, while switching between two
        // Wi-Fi networks stays at 2 and posts nothing.
        int oldType = Settings.getInt("sim.hidevpn.previous_network_state", 0);
        int newType = getNetworkType(context);
        Settings.putInt("sim.hidevpn.previous_network_state", newType);
        if (oldType != newType) {
            NetworkStateChange evt = new NetworkStateChange(oldType, newType);
            EventBusHelper.post(evt);
        }
    }

    public static class NetworkStateChange {
        public final int oldState;
        public final int newState;
        public final boolean connected;

        public NetworkStateChange(int oldState, int newState) {
            this.oldState = oldState;
            this.newState = newState;
            connected = newState == 1 || newState == 2;
        }
    }
}
