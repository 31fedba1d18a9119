/*
 * Runs an OpenVPN session as an Android VpnService. A start intent carries a session name and a
 * delay; the first one schedules StartHandler, which launches the OpenVPN process and the
 * management thread. The management thread feeds network settings (address, routes, DNS, MTU)
 * through managementCallbacks into the service's fields, then asks createTunDevice to build the
 * TUN interface from them, after which the fields are cleared for the next push. Process and
 * management failures, a stop intent and onDestroy all go through shutdown, while status changes
 * are reported to the connection's listener.
 */
package sim.hidevpn.connection.openvpn;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import java.util.concurrent.CopyOnWriteArrayList;

import sim.hidevpn.App;
import sim.hidevpn.connection.ConnectorService;
import sim.hidevpn.connection.OpenVpnConnection;
import sim.hidevpn.connection.log.Log;
import sim.hidevpn.ui.NotificationActivity;
import sim.hidevpn.utils.WeakHandler;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class OpenVpnService extends VpnService {

    private static final String TAG = OpenVpnService.class.getSimpleName();

    /**
     * A process exit ends the whole service; the other process events are only forwarded to the
     * listener, with a config error reported as reconnecting.
     */
    private final OpenVpnProcess.ProcessCallbacks processCallbacks = new OpenVpnProcess.ProcessCallbacks() {

        @Override
        public void onProcessExit() {
            shutdown();
        }

        @Override
        public void onCertNotYetValid() {
            listener.onCertNotYetValid();
        }

        @Override
        public void onConfigError() {
            listener.onReconnecting();
        }

        @Override
        public void onAuthFailure() {
            listener.onAuthFailed();
        }
    };

    private static class StartHandler extends WeakHandler<OpenVpnService> {
        public StartHandler(OpenVpnService obj) {
            super(obj);
        }

        @Override
        public void onMessage(OpenVpnService hostRef, int msgId, Bundle data) {
            // Any message starts the threads; the only one sent is id 0 from onStartCommand, which
            // shutdown cancels while it is still pending.
            hostRef.startProcess();
        }
    }

    public interface VpnCallbacks {
        void onServiceStopped();

        void onStatus(String msg);

        void onError(Throwable t);

        void onCertNotYetValid();

        void onReconnecting();

        void onAuthFailed();
    }

    /**
     * The setters below accumulate into ip, mtu, routes, dnsServers and searchDomain until
     * createTunDevice consumes them.
     */
    private final ManagementThread.ManagementCallbacks managementCallbacks = new ManagementThread.ManagementCallbacks() {

        // Captures every network setting so persistTunAction can tell whether a new push differs
        // from the last opened TUN.
        private String connectionFingerprint() {
            return "connection fingerprint\n"
                    + "ip: " + ip + "mtu: " + mtu + "routes: " + TextUtils.join("|", routes) +
                    "dnsServers: " + TextUtils.join("|", dnsServers) + "searchDomain: " + searchDomain;
        }

        @Override
        public void onFatalError() {
            shutdown();
        }

        @Override
        public void onStateChange(String msg) {
            listener.onStatus(msg);
        }

        @Override
        public ParcelFileDescriptor createTunDevice() {
            Builder builder = new Builder();
            builder.setSession(session);
            // An MTU that was never pushed stays 0 and becomes 1500.
            if (mtu <= 0) {
                mtu = 1500;
            }
            builder.setMtu(mtu);

            // Without an address no TUN can be built; the other collected settings are kept in
            // this case, because the clearing happens further down.
            if (ip == null) {
                Log.error(TAG, "Could not open TUN device without IP information");
                return null;
            }

            try {
                builder.addAddress(ip.address, ip.prefixLength);
            } catch (IllegalArgumentException e) {
                Log.error(TAG, "Could not add IP address " + ip, e);
                return null;
            }

            // A bad route or DNS entry is logged and skipped rather than failing the whole
            // interface.
            for (Route route : routes) {
                try {
                    builder.addRoute(route.address, route.prefixLength);
                } catch (IllegalArgumentException e) {
                    Log.warn(TAG, "Could not add route " + route, e);
                }
            }

            if (dnsServers.size() == 0) {
                Log.warn(TAG, "No DNS servers being used. Name resolution may not work. " +
                        "Consider setting custom DNS Servers. Please also note that Android will keep using your proxy settings specified for your mobile/Wi-Fi connection when no DNS servers are set.");
            }

            for (String dns : dnsServers) {
                try {
                    builder.addDnsServer(dns);
                } catch (IllegalArgumentException e) {
                    Log.warn(TAG, "Could not add DNS server " + dns, e);
                }
            }

            if (searchDomain != null) {
                builder.addSearchDomain(searchDomain);
            }

            Log.info("Opening TUN interface:");
            Log.info("address: %s, MTU: %d", ip, mtu);
            Log.info("routes: %s", TextUtils.join(", ", routes));
            Log.info("DNS servers: %s, search domain: %s", TextUtils.join(", ", dnsServers), searchDomain);

            // The fingerprint is taken before clearing, so it records what this TUN was opened
            // with; the clearing lets the next push start from empty lists.
            lastFingerprint = connectionFingerprint();
            ip = null;
            routes.clear();
            dnsServers.clear();
            searchDomain = null;

            builder.setConfigureIntent(NotificationActivity.createPendingIntent(OpenVpnService.this));

            ParcelFileDescriptor parcelFileDescriptor = null;
            try {
                // On failure the error goes to the listener and null is returned to the management
                // thread.
                parcelFileDescriptor = builder.establish();
            } catch (Exception e) {
                Log.error(TAG, "Opening tun interface failed", e);
                Log.error(TAG, "On some custom ICS images the permission on /dev/tun might be wrong, or " +
                        "the tun module might be missing completely. For CM9 images try the fix ownership option under general settings");
                listener.onError(e);
            }
            return parcelFileDescriptor;
        }

        @Override
        public void protectFd(int fd) {
            // VpnService.protect exempts the socket from the VPN, so the tunnel's own traffic does
            // not loop back into the TUN.
            protect(fd);
        }

        @Override
        public String persistTunAction() {
            // An unchanged push keeps the current TUN; otherwise KitKat and later open the new
            // interface after closing the old one, and older releases open it before closing.
            return connectionFingerprint().equals(lastFingerprint) ? "NOACTION" :
                    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? "OPEN_AFTER_CLOSE" : "OPEN_BEFORE_CLOSE");
        }

        @Override
        public void setAddress(String ip, String mask, String mode) {
            OpenVpnService.this.ip = new Route(ip, mask);
            if (OpenVpnService.this.ip.prefixLength == 32 && !mask.equals("255.255.255.255")) {
                long boardcast = Route.parseAddress(mask);
                long network = OpenVpnService.this.ip.toLong();
                long diff = Math.abs(boardcast - network);

                if (diff == 1) {
                    if (mode.equals("net30"))
                        OpenVpnService.this.ip.prefixLength = 30;
                    else
                        OpenVpnService.this.ip.prefixLength = 31;
                } else {
                    Log.error(TAG, "Cannot make sense of " + ip + " and " + mask + " as IP route with CIDR netmask, using /32 as netmask.");
                }
            }
        }

        @Override
        public void addRoute(String dest, String mask) {
            Route route = new Route(dest, mask);
            // Only logs; the route is still added as /32.
            if (route.prefixLength == 32 && !mask.equals("255.255.255.255")) {
                Log.error(TAG, "Cannot make sense of " + dest + " and " + mask + " as IP route with CIDR netmask, using /32 as netmask");
            }
            if (route.applyNetmask()) {
                Log.info("Corrected route %1$s/%2$s to %3$s/%2$s", dest, route.prefixLength, route.address);
            }

            routes.add(route);
        }

        @Override
        public void addDnsDomain(String domain) {
            // Only one search domain is kept; a later push replaces the earlier one.
            searchDomain = domain;
        }

        @Override
        public void addDnsServer(String dns) {
            dnsServers.add(dns);
        }

        @Override
        public void setMtu(int mtu) {
            OpenVpnService.this.mtu = mtu;
        }
    };

    private OpenVpnProcess processThread;
    private ManagementThread openVpnManager;
    private String session;
    private StartHandler handler;
    private VpnCallbacks listener;
    /**
     * Set by the first start intent and never cleared, so later start intents to the same instance
     * are ignored.
     */
    private boolean started;
    /**
     * Fingerprint of the settings the current TUN was opened with; null until the first TUN is
     * built.
     */
    private String lastFingerprint;
    private Route ip;
    private int mtu;
    /**
     * Copy-on-write lists, so iteration in createTunDevice and in the fingerprint works on a
     * snapshot even while entries are being added.
     */
    private CopyOnWriteArrayList<Route> routes;
    private CopyOnWriteArrayList<String> dnsServers;
    private String searchDomain;

    public static void stop(Context context) {
        Intent vpnIntent = new Intent(context, OpenVpnService.class);
        // Delivered through startService and handled in onStartCommand rather than through
        // stopService.
        vpnIntent.setAction("het.hideman.action.STOP_OPEN_VPN_SERVICE");
        context.startService(vpnIntent);
    }

    public static void start(Context context, String session, int delay) {
        Intent vpnIntent = new Intent(context, OpenVpnService.class);
        // The delay is in milliseconds, because it ends up in sendEmptyMessageDelayed.
        vpnIntent.putExtra("delay", delay);
        vpnIntent.putExtra("session", session);
        context.startService(vpnIntent);
    }

    private void shutdown() {
        // Removing message 0 first keeps a delayed start from launching threads after shutdown.
        // This method can run twice, e.g. from a stop intent or process exit and then from
        // onDestroy after stopSelf.
        handler.removeMessages(0);
        openVpnManager.shutdown();
        processThread.shutdown();
        stopSelf();
    }

    public static boolean isRunning(Context context) {
        try {
            // Scans every running service for this class name; any exception from the system
            // service is swallowed and reported as not running.
            for (ActivityManager.RunningServiceInfo service : ((ActivityManager) context.getSystemService(ACTIVITY_SERVICE)).getRunningServices(Integer.MAX_VALUE)) {
                if (OpenVpnService.class.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    private void startProcess() {
        processThread.start();
        openVpnManager.start();
    }

    @Override
    public void onCreate() {
        // The threads are built here but only started by startProcess; the listener comes from the
        // app's current connection object.
        processThread = new OpenVpnProcess(this, processCallbacks);
        openVpnManager = new ManagementThread(managementCallbacks, OpenVpnConnection.getManagementSocketPath(this));
        handler = new StartHandler(this);
        listener = App.getConnection().openVpnListener;
        routes = new CopyOnWriteArrayList<>();
        dnsServers = new CopyOnWriteArrayList<>();
    }

    @Override
    public void onDestroy() {
        // shutdown runs again here even after a stop intent, then the listener learns that the
        // service is gone.
        shutdown();
        listener.onServiceStopped();
    }

    @Override
    public void onRevoke() {
        // When the system revokes VPN permission, the stop goes through ConnectorService instead
        // of shutting down directly.
        ConnectorService.stop(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if ("het.hideman.action.STOP_OPEN_VPN_SERVICE".equals(intent.getAction())) {
                shutdown();
            } else {
                // Only the first start intent is honoured; its session is kept for setSession in
                // createTunDevice.
                if (!started) {
                    started = true;
                    int delay = intent.getIntExtra("delay", 0);
                    session = intent.getStringExtra("session");
                    handler.sendEmptyMessageDelayed(0, delay);
                }
            }
        }
        // Not sticky: after killing the service, the system does not recreate it unless new
        // intents are pending.
        return START_NOT_STICKY;
    }
}
