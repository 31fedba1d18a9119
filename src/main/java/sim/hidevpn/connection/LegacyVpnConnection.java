/*
 * Drives the platform's hidden legacy VPN service (android.net.vpn) for L2TP and PPTP. Each
 * connect, disconnect or status query binds to the service anew and unbinds after its one call.
 * Two fixed profiles are built up front, and connect picks one by type and keeps it in a field
 * that status queries also use. The listener hears of state changes from the connectivity
 * broadcast receiver. When a call fails the code falls back to a status query, and a query whose
 * call throws, or that gets no callback within a second, reports DISCONNECTED.
 */
package sim.hidevpn.connection;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.vpn.IVpnService;
import android.net.vpn.L2tpProfile;
import android.net.vpn.PptpProfile;
import android.net.vpn.VpnProfile;
import android.os.ConditionVariable;
import android.os.IBinder;

import sim.hidevpn.App;
import sim.hidevpn.connection.ConnectionManager.ConnectionStatus;

public class LegacyVpnConnection implements VpnConnection {

    private static final String tag = LegacyVpnConnection.class.getSimpleName();
    /**
     * Shared by the start call and every bind; the binds pass flags 0, which does not create the
     * service.
     */
    private static final Intent serviceIntent = new Intent("android.net.vpn.SERVICE");

    private Context context;
    private StateListener listener;
    private L2tpProfile l2tpProfile;
    private PptpProfile pptpProfile;
    /**
     * Profile last picked by connectLegacy and passed to both connect and checkStatus; it is null
     * until the first connect with type "0", "1" or "2", so the constructor's status query passes
     * null.
     */
    private VpnProfile profile;

    public LegacyVpnConnection(final Context context, StateListener listener) {
        this.context = context;
        this.listener = listener;

        // Both profiles carry the name "Examplevpn", the only profile name StateReceiver accepts.
        l2tpProfile = new L2tpProfile();
        l2tpProfile.setId("Examplevpn_l2tp");
        l2tpProfile.setName("Examplevpn");
        l2tpProfile.setSecretEnabled(false);

        pptpProfile = new PptpProfile();
        pptpProfile.setId("Examplevpn_pptp");
        pptpProfile.setName("Examplevpn");
        pptpProfile.setEncryptionEnabled(false);

        final IntentFilter filter = new IntentFilter();
        filter.addAction("vpn.connectivity");
        context.registerReceiver(new StateReceiver(), filter);

        queryStatus();
    }

    private void connectLegacy(final LegacyParams params) {
        // Type "0" selects L2TP with l2tpServer, "1" PPTP without encryption and "2" PPTP with
        // encryption, both using pptpServer; encryption is set every time because one profile
        // object serves both PPTP types. Any other type keeps the previously chosen profile.
        switch (params.type) {
            case "0":
                l2tpProfile.setServerName(params.l2tpServer);
                profile = l2tpProfile;
                break;
            case "1":
                pptpProfile.setEncryptionEnabled(false);
                pptpProfile.setServerName(params.pptpServer);
                profile = pptpProfile;
                break;
            case "2":
                pptpProfile.setEncryptionEnabled(true);
                pptpProfile.setServerName(params.pptpServer);
                profile = pptpProfile;
                break;
            default:
                break;
        }
        // Must come before bindService, because a bind with flags 0 would not bring the service
        // up.
        context.startService(serviceIntent);
        final ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(final ComponentName className, final IBinder service) {
                try {
                    // Any throwable falls back to a status query, and the finally unbinds so each
                    // binding carries exactly one call.
                    IVpnService.Stub.asInterface(service).connect(profile, params.username, params.password);
                } catch (final Throwable e) {
                    queryStatus();
                } finally {
                    context.unbindService(this);
                }
            }

            @Override
            public void onServiceDisconnected(final ComponentName className) {
                queryStatus();
            }
        };
        // A refused bind means no connect call is made; a status query is tried instead.
        if (!context.bindService(serviceIntent, connection, 0)) {
            queryStatus();
        }
    }

    private void queryStatus() {
        // Closed so block() below waits until either callback opens it; both callbacks count as an
        // answer.
        final ConditionVariable condition = new ConditionVariable();
        condition.close();

        final ServiceConnection connection = new ServiceConnection() {
            @Override
            public synchronized void onServiceConnected(final ComponentName className, final IBinder service) {
                condition.open();
                try {
                    // The return value is not used; only a thrown exception reports DISCONNECTED
                    // from here.
                    IVpnService.Stub.asInterface(service).checkStatus(profile);
                } catch (final Exception e) {
                    listener.onStateChanged(ConnectionStatus.DISCONNECTED);
                } finally {
                    context.unbindService(this);
                }
            }

            @Override
            public void onServiceDisconnected(final ComponentName className) {
                // Opened first so the timeout thread does not report DISCONNECTED a second time.
                condition.open();
                listener.onStateChanged(ConnectionStatus.DISCONNECTED);
                try {
                    context.unbindService(this);
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }
        };
        if (context.bindService(serviceIntent, connection, 0)) {
            // The binding's callbacks run on the main thread, so the wait runs on a thread of its own.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Example: the bind succeeds but no callback arrives within 1000 ms, so block
                    // returns false and DISCONNECTED is reported; a callback in time makes it
                    // return true and nothing is reported here. A refused bind starts no thread
                    // and reports nothing.
                    if (!condition.block(1000)) {
                        listener.onStateChanged(ConnectionStatus.DISCONNECTED);
                    }
                }
            }).start();
        }
    }

    @Override
    public void disconnect() {
        // Only a CONNECTING state is reported as DISCONNECTING at once; in any other state this
        // method leaves the status unchanged unless a call fails.
        if (App.getConnection().getStatus() == ConnectionStatus.CONNECTING) {
            listener.onStateChanged(ConnectionStatus.DISCONNECTING);
        }
        final ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(final ComponentName className, final IBinder service) {
                try {
                    IVpnService.Stub.asInterface(service).disconnect();
                } catch (final Exception e) {
                    queryStatus();
                } finally {
                    context.unbindService(this);
                }
            }

            @Override
            public void onServiceDisconnected(final ComponentName className) {
                queryStatus();
            }
        };
        // A refused bind skips the disconnect call and falls back to a status query.
        if (!context.bindService(serviceIntent, connection, 0)) {
            queryStatus();
        }
    }

    @Override
    public void connect(ConnectionParams params) {
        connectLegacy((LegacyParams) params);
    }

    private class StateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String state;
            try {
                // A null action or a missing connection_state extra throws inside the try, and the
                // broadcast is dropped.
                if (!intent.getAction().equals("vpn.connectivity")) {
                    return;
                }
                // Both profiles share this name, so one check admits L2TP and PPTP broadcasts
                // alike.
                if (!"Examplevpn".equals(intent.getStringExtra("profile_name"))) {
                    return;
                }

                state = intent.getSerializableExtra("connection_state").toString();
            } catch (final Exception ignored) {
                return;
            }

            ConnectionStatus currentStatus = App.getConnection().getStatus();
            ConnectionStatus newStatus = ConnectionStatus.DISCONNECTED;
            // IDLE, DISCONNECTED and any state not listed all leave newStatus at DISCONNECTED.
            switch (state) {
                case "IDLE":
                    break;
                case "CONNECTING":
                    newStatus = ConnectionStatus.CONNECTING;
                    break;
                case "CONNECTED":
                    newStatus = ConnectionStatus.CONNECTED;
                    break;
                case "DISCONNECTING":
                    newStatus = ConnectionStatus.DISCONNECTING;
                    break;
                case "DISCONNECTED":
                    break;
            }

            // Skip transitions that contradict the current state
            if (currentStatus != newStatus
                    && !(currentStatus == ConnectionStatus.DISCONNECTED && newStatus == ConnectionStatus.DISCONNECTING)
                    && !(currentStatus == ConnectionStatus.DISCONNECTING && newStatus == ConnectionStatus.CONNECTED)
                    && !(currentStatus == ConnectionStatus.CONNECTING && state.equals("IDLE"))) {
                // Example: with current CONNECTING, state IDLE maps to DISCONNECTED but is
                // dropped, while state DISCONNECTED is passed on; with current DISCONNECTING,
                // CONNECTED is dropped; a repeat of the current status never reaches the listener.
                listener.onStateChanged(newStatus);
            }
        }
    }

    /**
     * type is "0", "1" or "2" as read by connectLegacy; only the server field matching that type
     * is used.
     */
    public static class LegacyParams implements ConnectionParams {

        public final String type;
        public final String l2tpServer;
        public final String pptpServer;
        public final String username;
        public final String password;

        public LegacyParams(String type, String l2tpServer, String pptpServer, String username, String password) {
            this.type = type;
            this.l2tpServer = l2tpServer;
            this.pptpServer = pptpServer;
            this.username = username;
            this.password = password;
        }
    }
}
