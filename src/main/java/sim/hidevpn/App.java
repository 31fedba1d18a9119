/*
 * Android Application that wires up the app's service managers and reacts to app-wide events. The
 * static getters create each manager on first call, passing the `context` saved in `onCreate`.
 * `getAuth` and `getConnection` first return any matching instance held by `ComponentRegistry`.
 * After registering on the event bus, a token update starts the connection and the purchase
 * checker. Status and auth events refresh the home-screen widgets, and network changes may start
 * the connector depending on saved settings.
 */
package sim.hidevpn;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import sim.hidevpn.api.ApiService;
import sim.hidevpn.auth.AuthManager;
import sim.hidevpn.auth.AuthManager.TokenUpdated;
import sim.hidevpn.cache.UriCache;
import sim.hidevpn.connection.ConnectionManager;
import sim.hidevpn.connection.ConnectionManager.AuthChangedEvent;
import sim.hidevpn.connection.ConnectionManager.ConnectionStatusEvent;
import sim.hidevpn.connection.ConnectorService;
import sim.hidevpn.help.ChatManager;
import sim.hidevpn.payment.PaymentManager;
import sim.hidevpn.settings.Settings;
import sim.hidevpn.settings.SettingsManager;
import sim.hidevpn.update.UpdateManager;
import sim.hidevpn.utils.EventBusHelper;
import sim.hidevpn.utils.NetworkState.NetworkStateChange;
import sim.hidevpn.widget.Widget1x1;
import sim.hidevpn.widget.Widget2x1;

public class App extends Application {

    private static final String TAG = App.class.getSimpleName();

    /**
     * True only on API levels 11 to 13, the three Honeycomb releases.
     */
    public static final boolean isHoneycomb = Build.VERSION.SDK_INT == Build.VERSION_CODES.HONEYCOMB || Build.VERSION.SDK_INT == Build.VERSION_CODES.HONEYCOMB_MR1 || Build.VERSION.SDK_INT == Build.VERSION_CODES.HONEYCOMB_MR2;

    /**
     * True from API level 14 upward.
     */
    public static final boolean isIcsOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;

    /**
     * Set in `onCreate`; a getter called before that hands the new manager a null context.
     */
    private static Context context;

    private static ApiService apiClient;

    private static UriCache storage;

    private static AuthManager auth;

    private static ConnectionManager connection;

    private static PaymentManager payment;

    private static ChatManager help;

    private static SettingsManager settings;

    private static UpdateManager updates;

    /**
     * Builds the client on the first call and returns the same instance afterwards; the other
     * manager getters follow the same pattern.
     */
    public static ApiService getApiClient() {
        if (apiClient == null) {
            apiClient = new ApiService(context);
        }

        return apiClient;
    }

    public static UriCache getStorage() {
        if (storage == null) {
            storage = new UriCache(context);
        }

        return storage;
    }

    public static AuthManager getAuth() {
        // An instance found in the registry wins, and the local `auth` field is then neither
        // created nor returned.
        if (ComponentRegistry.getAuthService() != null) {
            return ComponentRegistry.getAuthService();
        } else {
            if (auth == null) {
                auth = new AuthManager(context);
            }

            return auth;
        }
    }

    public static ConnectionManager getConnection() {
        // Same lookup order as `getAuth`: a registry instance is returned before the lazily built
        // local one.
        if (ComponentRegistry.getConnectionService() != null) {
            return ComponentRegistry.getConnectionService();
        } else {
            if (connection == null) {
                connection = new ConnectionManager(context);
            }

            return connection;
        }
    }

    public static PaymentManager getPayment() {
        if (payment == null) {
            payment = new PaymentManager(context);
        }

        return payment;
    }

    public static ChatManager getHelp() {
        if (help == null) {
            help = new ChatManager(context);
        }

        return help;
    }

    public static SettingsManager getSettings() {
        if (settings == null) {
            settings = new SettingsManager();
        }

        return settings;
    }

    public static UpdateManager getUpdates() {
        if (updates == null) {
            updates = new UpdateManager();
        }

        return updates;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned before Settings.init and registration, so subscribers and getters see a
        // non-null context.
        context = this;

        Settings.init(context);

        EventBusHelper.register(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(TokenUpdated event) {
        // This may be the call that first creates the connection manager, if nothing requested it
        // earlier.
        App.getConnection().start();
        App.getPayment().startPurchaseChecker();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConnectionStatusEvent event) {
        // Both widget sizes show connection status, so both are refreshed.
        Widget1x1.requestUpdate(context);
        Widget2x1.requestUpdate(context);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AuthChangedEvent event) {
        // Only the 2x1 widget is refreshed for auth changes.
        Widget2x1.requestUpdate(context);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(NetworkStateChange event) {
        // Stored as a string: "1" and "2" enable the two auto-connect modes, and the default "0"
        // matches neither.
        String autoConnect = Settings.getString("sim.hidevpn.auto_connect", "0");
        boolean autoConnectOnNetworkUp = autoConnect.equals("1");
        boolean autoConnectAndWiFi = autoConnect.equals("2");
        boolean wasOffline = event.oldState == 0;
        boolean wasOnOtherNetwork = event.oldState == 1;
        // This flag is cleared just before the connector starts, so it triggers at most one start.
        boolean reconnectPending = Settings.getBoolean("sim.hidevpn.reconnect_on_network_up", false);

        // Start the connector when a reconnect is pending or the auto-connect mode allows it for this state change
        switch (event.newState) {
            // Only a pending reconnect, or "1" coming from state 0, starts the connector here.
            case 1:
                if (reconnectPending || (wasOffline && autoConnectOnNetworkUp)) {
                    Settings.putBoolean("sim.hidevpn.reconnect_on_network_up", false);
                    ConnectorService.start(context);
                }
                break;
            // Here mode "2" also starts the connector from old state 0 or 1. For example,
            // auto_connect "2" with old state 1 starts it, but the same change into state 1 does
            // not. Any other newState starts nothing.
            case 2:
                if (reconnectPending || (wasOffline && autoConnectOnNetworkUp) ||
                        (wasOffline && autoConnectAndWiFi) ||
                        (wasOnOtherNetwork && autoConnectAndWiFi)) {
                    Settings.putBoolean("sim.hidevpn.reconnect_on_network_up", false);
                    ConnectorService.start(context);
                }
                break;
        }

        // This checks the field, not `getConnection()`, so widgets refresh only once the local
        // manager has been built.
        if (connection != null) {
            Widget1x1.requestUpdate(context);
            Widget2x1.requestUpdate(context);
        }
    }
}
