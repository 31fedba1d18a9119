/*
 * Keeps the VPN client's connection state, server list, remaining time and account details. It
 * issues API requests through App.getApiClient() with one callback object as the request tag, and
 * that callback updates fields and posts EventBus events. Status changes come in from the
 * connector and OpenVPN service callbacks, all through updateStatus. A handler runs delayed
 * reloads of servers, time and auth info. A one-second countdown ticks the remaining time down and
 * triggers a server reload when it reaches zero.
 */
package sim.hidevpn.connection;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import org.greenrobot.eventbus.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import sim.hidevpn.App;
import sim.hidevpn.R;
import sim.hidevpn.api.RequestTag;
import sim.hidevpn.auth.AuthManager;
import sim.hidevpn.connection.log.Log;
import sim.hidevpn.connection.model.ConfigData;
import sim.hidevpn.connection.model.ConnectionConfig;
import sim.hidevpn.connection.model.Profile;
import sim.hidevpn.connection.model.ServerLocation;
import sim.hidevpn.connection.model.TrafficInfo;
import sim.hidevpn.connection.openvpn.OpenVpnService;
import sim.hidevpn.connection.ui.TunErrorActivity;
import sim.hidevpn.payment.ui.AdMobActivity;
import sim.hidevpn.settings.Settings;
import sim.hidevpn.utils.ByteCodec;
import sim.hidevpn.utils.EventBusHelper;
import sim.hidevpn.utils.IoUtils;
import sim.hidevpn.utils.NetworkState;
import sim.hidevpn.utils.RepeatingTimer;
import sim.hidevpn.utils.ToastUtil;
import sim.hidevpn.utils.WeakHandler;

public class ConnectionManager {
    private static final String TAG = ConnectionManager.class.getSimpleName();

    private final Context context;
    private final VpnConnection connector;
    private final RepeatingTimer timer;
    private final ActionHandler handler;

    /**
     * Set to DISCONNECTED in the constructor and afterwards changed only in updateStatus, which
     * also posts ConnectionStatusEvent and StateEvent.
     */
    private ConnectionStatus status;
    /**
     * -1 until the first status update; afterwards updateStatus and onStatus set it to values from
     * 0 to 90.
     */
    private int progress = -1;
    private String statusText;
    /**
     * Marks a disconnect that should be followed by a new connection; updateStatus consumes it
     * when DISCONNECTED arrives.
     */
    private boolean reconnectPending;
    private AvailabilityState availability = AvailabilityState.NO_DATA;
    /**
     * Guards stop() so a second time request is not sent while one is pending; onTimeUpdate and
     * onTimeRequestFailed clear it.
     */
    private boolean disconnecting;
    /**
     * Guards loadServers; onServersInfo and onError clear it.
     */
    private boolean loading;
    /**
     * -1 means unknown (see isTimeUnknown) and 0 means expired; CountdownTimer decrements it once
     * a second.
     */
    private int remainingSeconds = -1;
    /**
     * Value of remainingSeconds before a time request. onTimeUpdate reloads the servers only if it
     * was 0 or below, then resets it. Example: remainingSeconds is 0, stop() saves 0, a reply of
     * 3600 starts the timer and calls loadServers.
     */
    private int savedSeconds = -1;
    private int extraSeconds = -1;
    /**
     * Null until onServersInfo derives it from the username; isCertValid treats null as invalid on
     * ICS or later.
     */
    private String certPath;

    /**
     * Makes start() do its work once per instance, since nothing here resets it.
     */
    private boolean initialized;

    private ArrayList<ServerLocation> servers;
    /**
     * Size of the countries list from the last server reply, without the AUTO entry or unavailable
     * countries.
     */
    private int countryCount;
    /**
     * Starts as AUTO, and loadServers resets it to AUTO before each server request.
     */
    private ServerLocation selectedCountry = ServerLocation.AUTO;
    /**
     * Built by connect() before CONNECTING is set; retryCurrentServer, onConfigInfo and
     * sendSessionStats read it.
     */
    private ConnectionConfig connectionInfo;
    private String username;
    private String password;

    /**
     * Guards clearSession; onAuthResult and onClearAll clear it.
     */
    private boolean loadingAuth;
    private String currentIp;
    private String countryCode;
    private String city;
    private ArrayList<String> hosts;
    private ArrayList<TrafficInfo> forwardings;

    /**
     * Conditions are checked in a fixed order and the first one that holds wins. With unknown time
     * everything is NO_DATA. With remainingSeconds 0 and a valid certificate the result is NO_TIME
     * even if countryCount is also 0. The event is posted on every call, even when the state is
     * unchanged.
     */
    private void updateAvailability() {
        if (remainingSeconds == -1 || servers == null) {
            availability = AvailabilityState.NO_DATA;
        } else if (!isCertValid()) {
            availability = AvailabilityState.NO_CERT;
        } else if (remainingSeconds == 0) {
            availability = AvailabilityState.NO_TIME;
        } else if (countryCount == 0) {
            availability = AvailabilityState.NO_COUNTRIES;
        } else {
            availability = AvailabilityState.AVAILABLE;
        }
        EventBusHelper.post(new AvailabilityEvent(availability));
    }

    /**
     * Does nothing once the attempt has left CONNECTING, or if connect() never built
     * connectionInfo. onReload, onAdMobResult and retry() share it.
     */
    private void retryCurrentServer() {
        if (status == ConnectionStatus.CONNECTING && connectionInfo != null) {
            connectToServer(connectionInfo.profile);
        }
    }

    /**
     * Two seconds after a token arrives, ActionHandler runs loadServers (message 1) and stop()
     * (message 2), which requests the remaining time.
     */
    @Subscribe
    public void onEvent(AuthManager.TokenReceived event) {
        scheduleRefresh(2000);
        scheduleStop(2000);
    }

    /**
     * loadServers and stop() each skip their request if one of the same kind is already pending.
     */
    @Subscribe
    public void onEvent(AuthManager.LogoutEvent event) {
        disconnect();
        loadServers();
        stop();
    }

    @Subscribe
    public void onEvent(AuthManager.LoginSucceeded event) {
        scheduleRefresh(2000);
        scheduleStop(2000);
    }

    public enum ConnectionStatus {
        DISCONNECTED,
        DISCONNECTING,
        CONNECTING,
        CONNECTED
    }

    /**
     * Computed by updateAvailability from the remaining time, the server list, certificate
     * validity and countryCount.
     */
    public enum AvailabilityState {
        AVAILABLE,
        NO_DATA,
        NO_CERT,
        NO_TIME,
        NO_COUNTRIES,
    }

    /** Event sent when the currently selected country changed. */
    public static class CountrySelectedEvent {
        public final ServerLocation country;

        public CountrySelectedEvent(ServerLocation country) {
            this.country = country;
        }
    }

    /** Event sent when port forwardings were updated. */
    public static class ForwardingsUpdatedEvent {}

    /** Event sent when {@link ConnectionStatus} was changed. */
    public static class ConnectionStatusEvent {
        public final ConnectionStatus status;

        public ConnectionStatusEvent(ConnectionStatus status) {
            this.status = status;
        }
    }

    /* Event sent when availability was changed. */
    public static class AvailabilityEvent {
        public final AvailabilityState state;

        public AvailabilityEvent(AvailabilityState state) {
            this.state = state;
        }
    }

    /* Event sent when connection progress or status text was changed. */
    public static class StateEvent {
        public final int progress;
        public final String text;

        public StateEvent(int progress, String text) {
            this.progress = progress;
            this.text = text;
        }
    }

    /* Event sent when there is no time for server connection. */
    public static class TimeExpiredEvent {}

    /* Event sent when available servers were changed. */
    public static class ServersUpdatedEvent {}

    /* Event sent every second as remaining time was changed. */
    public static class TimeTickEvent {
        public final int seconds;

        public TimeTickEvent(int seconds) {
            this.seconds = seconds;
        }
    }

    /* Event sent when remaining time information was received. */
    public static class TrafficEvent {
        public final int seconds;
        public final int extra;

        public TrafficEvent(int seconds, int extra) {
            this.seconds = seconds;
            this.extra = extra;
        }
    }

    /* Event sent when auth information was changed. */
    public static class AuthChangedEvent {}

    /**
     * The connector reports its state changes here, and they go straight into updateStatus.
     */
    private final VpnConnection.StateListener statusListener = new VpnConnection.StateListener() {
        @Override
        public void onStateChanged(ConnectionStatus state) {
            updateStatus(state);
        }
    };

    /**
     * Public so the OpenVPN service can be given these callbacks; each one updates this manager's
     * state.
     */
    public final OpenVpnService.VpnCallbacks openVpnListener = new OpenVpnService.VpnCallbacks() {
        @Override
        public void onReconnecting() {
            ((OpenVpnConnection)connector).disablePie();
            // reconnectPending is set after the disconnect request, so the DISCONNECTED status
            // that follows makes updateStatus call connectNow. The cast above relies on the
            // constructor choosing OpenVpnConnection when App.isIcsOrLater.
            disconnect();
            reconnectPending = true;
        }

        @Override
        public void onServiceStopped() {
            // Skips a repeat DISCONNECTED, which would otherwise reset the API client and schedule
            // another auth reload.
            if (status != ConnectionStatus.DISCONNECTED) {
                updateStatus(ConnectionStatus.DISCONNECTED);
            }
        }

        @Override
        public void onError(final Throwable throwable) {
            // Shows the error text in TunErrorActivity, then asks the connector to disconnect.
            TunErrorActivity.start(context, throwable.toString());
            disconnect();
        }

        @Override
        public void onStatus(String message) {
            // Known steps map to fixed progress values from WAIT (20) up to ADD_ROUTES (90), so
            // ASSIGN_IP gives 80. An unknown message keeps the previous progress and text but
            // still posts a StateEvent.
            switch (message) {
                case "CONNECTED":
                    updateStatus(ConnectionStatus.CONNECTED);
                    break;
                case "AUTH":
                    progress = 40;
                    statusText = context.getString(R.string.state_auth);
                    break;
                case "ADD_ROUTES":
                    progress = 90;
                    statusText = context.getString(R.string.state_add_routes);
                    break;
                case "ASSIGN_IP":
                    progress = 80;
                    statusText = context.getString(R.string.state_assign_ip);
                    break;
                case "WAIT":
                    progress = 20;
                    statusText = context.getString(R.string.state_wait);
                    break;
                case "GET_CONFIG":
                    progress = 60;
                    statusText = context.getString(R.string.state_get_config);
                    break;
            }

            EventBusHelper.post(new StateEvent(progress, statusText));
        }

        @Override
        public void onAuthFailed() {
            Settings.getBoolean("sim.hidevpn.use_antidpi", true);
            // Disconnects and schedules a reconnect through reconnectPending, the same way as
            // onReconnecting.
            disconnect();
            reconnectPending = true;
        }

        @Override
        public void onCertNotYetValid() {
            // Only informs the user; connection status is left unchanged.
            ToastUtil.showToast(context, context.getString(R.string.certificate_is_not_valid), Toast.LENGTH_LONG);
        }
    };

    /**
     * One ConnectionCallback instance serves as the tag for every API request made here. Callbacks
     * that pass this to follow-up requests pass this same object.
     */
    private RequestTag appListener = new ConnectionCallback() {
        @Override
        public void onRequestStarted() {
        }

        @Override
        public void onError(int messageResId) {
            // Clears only the server-loading guard so loadServers can run again; the disconnecting
            // and loadingAuth flags are not touched here.
            loading = false;
        }

        @Override
        public void onWarning(int code) {
        }

        @Override
        public void onFailure(int code) {
        }

        @Override
        public void onTimeUpdate(String token, int timeSeconds, int extraSeconds) {
            // The countdown starts only for a positive time. Servers reload when the saved value
            // was unknown (-1) or expired (0). Example: the first stop() saves -1, and a reply of
            // 600 starts the timer and calls loadServers, which is skipped if a load is already
            // pending.
            disconnecting = false;
            remainingSeconds = timeSeconds;
            ConnectionManager.this.extraSeconds = extraSeconds;
            if (remainingSeconds > 0) {
                timer.start();
                if (savedSeconds <= 0) {
                    loadServers();
                }
            }
            // Reset so the next update only reloads servers if a new stop() or reload() saved a
            // value of 0 or below.
            savedSeconds = -1;
            updateAvailability();
            EventBusHelper.post(new TrafficEvent(remainingSeconds, ConnectionManager.this.extraSeconds));
        }

        @Override
        public void onTimeRequestFailed() {
            // Only clears the guard; remainingSeconds stays -1 and availability is not
            // recalculated.
            disconnecting = false;
        }

        @Override
        public void onTimeRefreshRequired() {
            // Has no effect while the disconnecting guard from an earlier stop() is still set.
            stop();
        }

        @Override
        public void onServersInfo(String username, String password, ArrayList<ServerLocation> countries, ArrayList<ServerLocation> unavailableCountries) {
            loading = false;
            // The list holds AUTO first, then countries, then unavailable countries. countryCount
            // counts only the countries, so an empty country list gives NO_COUNTRIES.
            servers = new ArrayList<>();
            servers.add(ServerLocation.AUTO);
            servers.addAll(countries);
            servers.addAll(unavailableCountries);
            EventBusHelper.post(new ServersUpdatedEvent());

            countryCount = countries.size();
            // The stored country is restored only if it appears among countries with AVAILABLE
            // status, and within it the stored profile key is selected. Otherwise selectedCountry
            // stays at the AUTO value that loadServers set.
            final String code = Settings.getString("sim.hidevpn.selected_country_code", null),
                    key = Settings.getString("sim.hidevpn.selected_server_id", null);
            for (ServerLocation country: countries) {
                if (country.status == ServerLocation.Status.AVAILABLE && country.countryCode.equals(code)) {
                    selectedCountry = country;
                    for (Profile profile: country.profiles) {
                        if (profile.key.equals(key)) {
                            country.setSelected(profile);
                        }
                    }
                }
            }
            // Writing the result back replaces a stored country that is no longer available with
            // AUTO's code.
            Settings.putString("sim.hidevpn.selected_country_code", selectedCountry.countryCode);
            EventBusHelper.post(new CountrySelectedEvent(selectedCountry));

            // Kept for the legacy connector, which receives them in LegacyParams.
            ConnectionManager.this.username = username;
            ConnectionManager.this.password = password;

            // The certificate path depends on the username, so validity can only be checked
            // once the username is known. A missing or stale file triggers a certificate request, and
            // its answer arrives in onCertInfo.
            certPath = OpenVpnConnection.getPkcs12Path(context, ConnectionManager.this.username);
            if (!isCertValid()) {
                App.getApiClient().requestCertificate(appListener);
            }
            updateAvailability();
        }

        @Override
        public void onAuthResult(String countryCode, String city, boolean isActive, String ip) {
            // For an active session, follow-up requests go out with this same callback as the tag,
            // and AuthChangedEvent then comes from onHosts. An inactive session posts it at once.
            loadingAuth = false;
            currentIp = ip;
            ConnectionManager.this.countryCode = countryCode;
            ConnectionManager.this.city = city;
            if (isActive) {
                if (!Settings.getBoolean("sim.hidevpn.enable_malware_protection", true)) {
                    App.getApiClient().disableMalwareProtection(this);
                }
                App.getApiClient().requestHosts(this);
                App.getApiClient().requestProfiles(this);
            } else {
                EventBusHelper.post(new AuthChangedEvent());
            }
        }

        @Override
        public void onHosts(String currentIp, ArrayList<String> hosts) {
            ConnectionManager.this.currentIp = currentIp;
            ConnectionManager.this.hosts = hosts;
            EventBusHelper.post(new AuthChangedEvent());
        }

        @Override
        public void onForwardings(ArrayList<TrafficInfo> forwardings) {
            ConnectionManager.this.forwardings = forwardings;
            EventBusHelper.post(new ForwardingsUpdatedEvent());
        }

        @Override
        public void onCertInfo(byte[] archive) {
            // A failed write is only logged. updateAvailability then reports NO_CERT unless a file
            // younger than seven days is already in place.
            if (!IoUtils.writeFile(certPath, archive)) {
                Log.error(TAG, "Failed to write openvpn cert");
            }
            updateAvailability();
        }

        @Override
        public void onConfigInfo(ConfigData data) {
            // The pre-shared key is written before connecting, and the connect still goes ahead if
            // the write fails. The connect call runs only while status is CONNECTING; otherwise
            // status is set to DISCONNECTED.
            final String secretKey = ByteCodec.encode(data.preSharedKey);
            if (!IoUtils.writeFile(OpenVpnConnection.getSecretKeyPath(context), secretKey)) {
                Log.error(TAG, "Failed to write pre-shared key");
            }

            if (status == ConnectionStatus.CONNECTING) {
                connector.connect(OpenVpnConnection.OpenVpnParams.createSecretKeyParams(
                        data.host, data.port, connectionInfo.title, data.ifconfigAddress, Settings.getBoolean("sim.hidevpn.use_udp", false)));
            } else {
                updateStatus(ConnectionStatus.DISCONNECTED);
            }
        }

        @Override
        public void onReload() {
            retryCurrentServer();
        }

        @Override
        public void onAuthorized() {
            EventBusHelper.post(new AuthChangedEvent());
        }

        @Override
        public void onAdMobResult(boolean isNotEmpty) {
            // Acted on only during a connection attempt: a non-empty result opens AdMobActivity
            // and an empty one retries the current server.
            if (status == ConnectionStatus.CONNECTING) {
                if (isNotEmpty) {
                    AdMobActivity.start(context);
                } else {
                    retryCurrentServer();
                }
            }
        }

        @Override
        public void onAuthMessage(String ip) {
            currentIp = ip;
            EventBusHelper.post(new AuthChangedEvent());
        }

        @Override
        public void onClearForwardings() {
            // Set to an empty list rather than null, so getForwardings returns an empty list after
            // this.
            forwardings = new ArrayList<>();
            EventBusHelper.post(new ForwardingsUpdatedEvent());
        }

        @Override
        public void onClearAll() {
            // Only clears the auth-loading flag; stored IP, hosts and forwardings stay as they
            // are.
            loadingAuth = false;
        }

        @Override
        public void cancel() {
            // Starts a new auth info request with this callback without setting loadingAuth.
            App.getApiClient().requestAuthInfo(this);
        }
    };

    /**
     * The connector is picked by API level, and both kinds report to statusListener. The first
     * updateAvailability posts NO_DATA because time and servers are still unknown. EventBus
     * registration comes last.
     */
    public ConnectionManager(Context context) {
        this.context = context;
        handler = new ActionHandler(this);
        status = ConnectionStatus.DISCONNECTED;

        if (App.isIcsOrLater) {
            connector = new OpenVpnConnection(this.context, statusListener);
        } else {
            connector = new LegacyVpnConnection(this.context, statusListener);
        }

        timer = new CountdownTimer();
        updateAvailability();
        EventBusHelper.register(this);
    }

    /**
     * Before ICS no certificate file is used, so it returns true. Example: a file last modified
     * eight days ago is 691200000 ms old, which is more than 604800000, so it is invalid.
     */
    private boolean isCertValid() {
        boolean result = true;
        if (App.isIcsOrLater) {
            if (certPath == null) {
                result = false;
            } else {
                File f = new File(certPath);
                // the certificate is accepted for seven days
                result = f.exists() && f.length() > 0 &&
                        new Date().getTime() - new Date(f.lastModified()).getTime() < 604800000L;
            }
        }
        return result;
    }

    /**
     * Message 1 makes ActionHandler call loadServers after the delay.
     */
    private void scheduleRefresh(int delay) {
        handler.sendEmptyMessageDelayed(1, delay);
    }

    /**
     * Both CONNECTED and DISCONNECTED reset the API client, clear currentIp and schedule
     * clearSession one second later, so auth info and IP are fetched again. DISCONNECTING has no
     * branch, so progress and text keep their previous values.
     */
    private void updateStatus(ConnectionStatus newStatus) {
        switch (newStatus) {
            case CONNECTING:
                progress = 10;
                statusText = context.getString(R.string.connecting);
                break;

            case CONNECTED:
                progress = 0;
                statusText = context.getString(R.string.connected);
                App.getApiClient().resetClient();
                currentIp = null;
                scheduleReset(1000);
                Settings.incrementCount("sim.hidevpn.success_connect_count");
                break;

            case DISCONNECTED:
                progress = 0;
                statusText = null;
                App.getApiClient().resetClient();
                currentIp = null;
                scheduleReset(1000);
                // Reads the old status before it is overwritten below. A drop from any other
                // status while the network is down stores the reconnect_on_network_up setting.
                if (status != ConnectionStatus.DISCONNECTED && !NetworkState.isConnected(context)) {
                    Settings.putBoolean("sim.hidevpn.reconnect_on_network_up", true);
                }
                // Going from CONNECTING straight to DISCONNECTED means the attempt never reached
                // CONNECTED, so it is reported through sendSessionStats.
                if (status == ConnectionStatus.CONNECTING) {
                    sendSessionStats();
                }
                break;
        }

        status = newStatus;
        EventBusHelper.post(new ConnectionStatusEvent(status));
        EventBusHelper.post(new StateEvent(progress, statusText));
        // Follows a disconnect that was requested in order to switch servers or restart. It runs
        // after DISCONNECTED is posted, so that status does not overwrite the new attempt, and
        // only if no listener (ConnectorService) started one on that event.
        if (newStatus == ConnectionStatus.DISCONNECTED && reconnectPending) {
            reconnectPending = false;
            if (status == ConnectionStatus.DISCONNECTED) {
                connectNow();
            }
        }
    }

    /**
     * Message 2 makes ActionHandler call stop() after the delay, which requests the remaining
     * time.
     */
    private void scheduleStop(int delay) {
        handler.sendEmptyMessageDelayed(2, delay);
    }

    /**
     * With the anti-DPI setting on, or for an antiDpiOnly profile, the connect waits for the
     * config reply in onConfigInfo, which uses a pre-shared key. Otherwise ICS or later connects
     * at once with the PKCS12 file at certPath, and older devices use the legacy protocol setting
     * with the stored username and password.
     */
    private void connectToServer(Profile profile) {
        if (Settings.getBoolean("sim.hidevpn.use_antidpi", false) || profile.antiDpiOnly) {
            final boolean useUdp = Settings.getBoolean("sim.hidevpn.use_udp", false);
            App.getApiClient().requestConfig(profile.key, useUdp ? "udp" : "tcp", appListener);
        } else {
            Log.info("**************** N E W  S E S S I O N ****************");
            if (App.isIcsOrLater) {
                connector.connect(OpenVpnConnection.OpenVpnParams.createPkcs12Params(
                        profile.server, profile.port, connectionInfo.title, certPath, Settings.getBoolean("sim.hidevpn.use_udp", false)));
            } else {
                final String type = Settings.getString("sim.hidevpn.android_2_protocol", "0");
                connector.connect(new LegacyVpnConnection.LegacyParams(type, profile.server, profile.pptpServer, username, password));
            }
        }
    }

    /**
     * Message 3 makes ActionHandler call clearSession after the delay.
     */
    private void scheduleReset(int delay) {
        handler.sendEmptyMessageDelayed(3, delay);
    }

    private void sendSessionStats() {
        // Reports the profile and transport stored by the last connect() call.
        final String transport = connectionInfo.useUdp ? "udp" : "tcp";
        App.getApiClient().reportConnectionFailure(connectionInfo.profile.key, connectionInfo.auto, transport, connectionInfo.protocol, connectionInfo.profile.port);
    }

    public ConnectionStatus getStatus() {
        return status;
    }

    public AvailabilityState getAvailability() {
        return availability;
    }

    /**
     * Returns the internal list itself, which is null while servers are loading.
     */
    public List<ServerLocation> getServers() {
        return servers;
    }

    /**
     * Search for the available server with the lowest ping time.
     * @return The country with the lowest ping. Else returns {@code null}.
     */
    public ServerLocation findFastestCountry() {
        ServerLocation fastestCountry = null;
        if (servers != null && servers.size() > 0) {
            int ping = Integer.MAX_VALUE;
            for (ServerLocation server: servers) {
                if (server.status == ServerLocation.Status.AVAILABLE && server.ping < ping) {
                    ping = server.ping;
                    fastestCountry = server;
                }
            }
        }
        return fastestCountry;
    }

    public ServerLocation getSelectedCountry() {
        return selectedCountry;
    }

    public ConnectionConfig getConnectionInfo() {
        return connectionInfo;
    }

    public int getProgress() {
        return progress;
    }

    public String getStatusText() {
        return statusText;
    }

    public boolean isTimeUnknown() {
        return remainingSeconds == -1;
    }

    public int getRemainingSeconds() {
        return remainingSeconds;
    }

    public int getExtraSeconds() {
        return extraSeconds;
    }

    public boolean isAuthPending() {
        // Auth counts as pending until loading is done and both an IP and a country code have
        // arrived.
        return loadingAuth || currentIp == null || countryCode == null;
    }

    public String getCurrentIp() {
        return currentIp;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getCity() {
        return city;
    }

    public ArrayList<String> getHosts() {
        return hosts;
    }

    public ArrayList<TrafficInfo> getForwardings() {
        return forwardings;
    }

    /**
     * Starts loading servers, remaining time and auth information once.
     */
    public void start() {
        if (!initialized) {
            initialized = true;
            loadServers();
            stop();
            clearSession();
        }
    }

    /**
     * Request to receive the list of remote servers.
     */
    public void loadServers() {
        if (!loading) {
            loading = true;
            servers = null;
            countryCount = 0;
            selectedCountry = ServerLocation.AUTO;
            EventBusHelper.post(new CountrySelectedEvent(selectedCountry));
            username = null;
            password = null;
            App.getApiClient().requestServers("openvpn", appListener);
        }
    }

    /**
     * Request to receive the remaining time.
     */
    public void stop() {
        if (!disconnecting) {
            disconnecting = true;
            savedSeconds = remainingSeconds;
            remainingSeconds = -1;
            extraSeconds = -1;
            timer.stop();
            App.getApiClient().requestTime(appListener);
        }
    }

    /**
     * Request to reload the remaining time.
     */
    public void reload() {
        savedSeconds = remainingSeconds;
        remainingSeconds = -1;
        extraSeconds = -1;
        timer.stop();
        App.getApiClient().reloadTime(appListener);
    }

    /**
     * Request to update profile information.
     * @param ip The IP to use.
     */
    public void fetchProfile(String ip) {
        // Clearing the IP keeps isAuthPending true until a callback sets it again.
        currentIp = null;
        App.getApiClient().requestProfile(ip, appListener);
    }

    /**
     * Request to clear and reload auth information.
     */
    public void clearSession() {
        // onAuthResult and onHosts fill in the cleared fields; nothing happens while a request is
        // already pending.
        if (!loadingAuth) {
            loadingAuth = true;
            hosts = null;
            forwardings = null;
            countryCode = null;
            city = null;
            currentIp = null;
            App.getApiClient().requestAuthInfo(appListener);
        }
    }

    /**
     * Select a country as the active.
     * @param country Server location.
     */
    public void selectCountry(ServerLocation country) {
        // Counts as a change when the country code or the selected profile key differs. Example:
        // the same country with another profile selected also triggers. When connected or
        // connecting, it disconnects and reconnects once DISCONNECTED arrives.
        if (!selectedCountry.countryCode.equals(country.countryCode) ||
                !selectedCountry.getSelected().key.equals(country.getSelected().key)) {
            selectedCountry = country;
            Settings.putString("sim.hidevpn.selected_country_code", selectedCountry.countryCode);
            EventBusHelper.post(new CountrySelectedEvent(selectedCountry));
            if (status != ConnectionStatus.DISCONNECTED) {
                disconnect();
                reconnectPending = true;
            }
        }
    }

    /**
     * Select a server as the active.
     * @param profile Profile information.
     */
    public void selectServer(Profile profile) {
        // Accepts only profiles of the selected country, saves the profile key, and reconnects
        // like selectCountry.
        if (selectedCountry.profiles.contains(profile) && !selectedCountry.getSelected().equals(profile)) {
            selectedCountry.setSelected(profile);
            Settings.putString("sim.hidevpn.selected_server_id", profile.key);
            if (status != ConnectionStatus.DISCONNECTED) {
                disconnect();
                reconnectPending = true;
            }
        }
    }

    /**
     * Request to terminate any active connections.
     */
    public void disconnect() {
        // Does nothing when already disconnected; the resulting status comes back through
        // statusListener.
        if (status != ConnectionStatus.DISCONNECTED) {
            connector.disconnect();
        }
    }

    /**
     * Request to start connection to the configured server.
     */
    public void connectNow() {
        connect(false);
    }

    /**
     * Request to start connection to the selected server.
     * @param useApi Set it to {@code true} to ask the API before connecting.
     */
    public void connect(boolean useApi) {
        // AUTO is resolved to the lowest-ping available country, and an AUTO profile to that
        // country's fastest one; if no available country exists, nothing happens. With useApi the
        // API reply continues the attempt through the callbacks.
        ServerLocation country = selectedCountry;
        boolean isAuto = false;
        if (ServerLocation.AUTO.equals(selectedCountry)) {
            country = findFastestCountry();
            isAuto = true;
        }

        if (country != null) {
            final Profile server = country.getSelected();
            final Profile fastest = country.getFastest();
            final Profile serverInfo = server.equals(Profile.AUTO) ? fastest : server;
            if (serverInfo != null) {
                connectionInfo = new ConnectionConfig(country, serverInfo, fastest.key, isAuto);
                // CONNECTING is set before the request or connect call: the next step comes from
                // API callbacks that check for CONNECTING, and they run on the HTTP client's
                // threads, so an answer can arrive before the call returns.
                updateStatus(ConnectionStatus.CONNECTING);
                if (useApi) {
                    App.getApiClient().requestConnect(serverInfo.key, isAuto, fastest.key, appListener);
                } else {
                    connectToServer(serverInfo);
                }
            }
        }
    }

    /**
     * Stops ConnectorService using this manager's context.
     */
    public void stopConnectorService() {
        ConnectorService.stop(context);
    }

    /**
     * Request to start connection to the same server that was selected earlier.
     */
    public void retry() {
        // Same as retryCurrentServer, so it acts only while CONNECTING.
        retryCurrentServer();
    }

    /**
     * Runs delayed calls by message code: 1 calls loadServers, 2 calls stop and 3 calls
     * clearSession; other codes are ignored.
     */
    private static class ActionHandler extends WeakHandler<ConnectionManager> {
        public ActionHandler(ConnectionManager owner) {
            super(owner);
        }

        @Override
        public void onMessage(final ConnectionManager manager, final int what, final Bundle data) {
            switch (what) {
                case 1:
                    manager.loadServers();
                    break;

                case 2:
                    manager.stop();
                    break;

                case 3:
                    manager.clearSession();
                    break;
            }
        }
    }

    /**
     * Ticks every 1000 and decrements remainingSeconds. At zero it stops, recomputes availability
     * to NO_TIME, reloads servers and posts TimeExpiredEvent. TimeTickEvent is posted on every
     * tick, including the zero one, so starting from 2 the posts are 1 and then 0.
     */
    private class CountdownTimer extends RepeatingTimer {
        protected CountdownTimer() {
            super(1000);
        }

        @Override
        public void notifyTick() {
            remainingSeconds--;
            if (remainingSeconds == 0) {
                timer.stop();
                updateAvailability();
                loadServers();
                EventBusHelper.post(new TimeExpiredEvent());
            }
            EventBusHelper.post(new TimeTickEvent(remainingSeconds));
        }
    }
}
