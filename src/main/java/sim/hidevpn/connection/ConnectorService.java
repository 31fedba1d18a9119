/*
 * Runs a foreground service that drives the VPN connection through App.getConnection() and reports
 * progress in notifications. Intents built by the static helpers reach onStartCommand, which stops
 * the service, toggles the connection on a widget tap, or calls connect. Event bus handlers for
 * availability, status and time-expired events reconnect whenever the status drops to
 * DISCONNECTED. retryCount is shared by connect and the status handler to cap automatic attempts
 * until one succeeds, and destroying the service always disconnects.
 */
package sim.hidevpn.connection;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import sim.hidevpn.App;
import sim.hidevpn.R;
import sim.hidevpn.connection.model.ConnectionConfig;
import sim.hidevpn.ui.NotificationActivity;
import sim.hidevpn.utils.EventBusHelper;
import sim.hidevpn.utils.NetworkState;

public class ConnectorService extends Service {

    private static final String TAG = ConnectorService.class.getSimpleName();

    /**
     * Connect attempts since the last CONNECTED status; connect stops the service once it exceeds
     * three, and the status handler resets it.
     */
    private int retryCount;

    /**
     * Posted under id 1943, both by startForeground and by updateStatusNotification, so each new
     * message replaces the foreground notification's text.
     */
    private Notification buildNotification(String message) {
        return new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_stat_notification)
                .setAutoCancel(true)
                .setTicker(message)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(message)
                .setContentIntent(NotificationActivity.createPendingIntent(this))
                .setWhen(System.currentTimeMillis())
                .build();
    }

    /**
     * Clears only the error notification (id 1919) and leaves the foreground status notification
     * in place.
     */
    private void cancelNotification() {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(1919);
    }

    /**
     * Takes a string resource id; the ticker reads "error title: message", and reusing id 1919
     * replaces any earlier error.
     */
    private void showErrorNotification(int message) {
        Notification notification = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_stat_notification)
                .setAutoCancel(true)
                .setTicker(String.format("%s: %s", getString(R.string.connection_error), getString(message)))
                .setContentTitle(getString(R.string.connection_error))
                .setContentText(getString(message))
                .setContentIntent(NotificationActivity.createPendingIntent(this))
                .setWhen(System.currentTimeMillis())
                .build();

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.cancel(1919);
        manager.notify(1919, notification);
    }

    /**
     * The extra is read once in onStartCommand; reconnects triggered by events always pass false.
     */
    public static void start(Context context) {
        Intent serviceIntent = new Intent(context, ConnectorService.class);
        serviceIntent.putExtra("call_api_connection_start", true);
        context.startService(serviceIntent);
    }

    /**
     * Only CONNECTED and CONNECTING yield a message; other statuses, or a missing config, leave
     * the notification unchanged.
     */
    private void updateStatusNotification(ConnectionManager.ConnectionStatus status) {
        ConnectionConfig connInfo = App.getConnection().getConnectionInfo();
        if (connInfo == null) {
            return;
        }
        String message = null;

        switch (status) {
            case CONNECTED:
                message = connInfo.title;
                break;
            case CONNECTING:
                message = String.format(getString(R.string.connecting_to), connInfo.title);
                break;
        }

        if (message != null) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(1943, buildNotification(message));
        }
    }

    /**
     * Each failing branch posts an error and stops the service, and onDestroy then disconnects.
     */
    private void connect(boolean canCallAPI) {
        if (!NetworkState.isConnected(this)) {
            showErrorNotification(R.string.no_internet);
            stopSelf();
            return;
        }

        switch (App.getConnection().getAvailability()) {
            case AVAILABLE:
                // Example: after three attempts retryCount is 3; the next DISCONNECTED event
                // raises it to 4 and the service stops instead of trying again.
                retryCount++;

                if (retryCount > 3) {
                    // Too many retries
                    stopSelf();
                    return;
                }

                App.getConnection().connect(canCallAPI);
                // A new attempt is under way, so any error left from an earlier one is cleared.
                cancelNotification();
                break;
            case NO_TIME:
                showErrorNotification(R.string.cannot_connect_time);
                stopSelf();
                break;
            case NO_COUNTRIES:
                showErrorNotification(R.string.cannot_connect_country);
                stopSelf();
                break;
        }
    }

    /**
     * Sent through startService so that onStartCommand of the running instance handles the stop.
     */
    public static void stop(Context context) {
        Intent serviceIntent = new Intent(context, ConnectorService.class);
        serviceIntent.setAction("het.hideman.action.STOP_CONNECTOR_VPN_SERVICE");
        context.startService(serviceIntent);
    }
    public static PendingIntent getWidgetTapIntent(Context context) {
        Intent intent = new Intent(context, ConnectorService.class);
        intent.setAction("het.hideman.action.WIDGET_TAP");
        return PendingIntent.getService(context, 0, intent, 0);
    }

    /* Service
     **********/

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        EventBusHelper.register(this);
        // Goes foreground at once with a "connecting" notification, under the id that later status
        // updates reuse.
        startForeground(1943, buildNotification(getString(R.string.connecting)));
    }

    @Override
    public void onDestroy() {
        // Unregistering before disconnecting keeps any status event raised by the disconnect from
        // reaching this service's handlers.
        EventBusHelper.unregister(this);
        App.getConnection().disconnect();
        stopForeground(true);
    }

    @Subscribe
    public void onEvent(ConnectionManager.AvailabilityEvent event) {
        if (App.getConnection().getStatus() == ConnectionManager.ConnectionStatus.DISCONNECTED) {
            connect(false);
        }
    }

    /**
     * Runs on the main thread; DISCONNECTED starts a reconnect bounded by retryCount, and
     * CONNECTED restores the full retry budget.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ConnectionManager.ConnectionStatusEvent event) {

        updateStatusNotification(event.status);

        switch (event.status) {
            case DISCONNECTED:
                connect(false);
                break;

            case CONNECTED:
                retryCount = 0;
                break;
        }
    }

    @Subscribe
    public void onEvent(ConnectionManager.TimeExpiredEvent event) {
        // Stopping also disconnects, through onDestroy.
        stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if ("het.hideman.action.STOP_CONNECTOR_VPN_SERVICE".equals(intent.getAction())) {
                stopSelf();
            }else if ("het.hideman.action.WIDGET_TAP".equals(intent.getAction())) {
                // A widget tap toggles: any status other than DISCONNECTED, CONNECTING included,
                // stops the service.
                ConnectionManager.ConnectionStatus status = App.getConnection().getStatus();
                if (status != ConnectionManager.ConnectionStatus.DISCONNECTED) {
                    stopSelf();
                }else {
                    connect(false);
                }
            }
            else {
                connect(intent.getBooleanExtra("call_api_connection_start", false));
            }
        }

        return START_NOT_STICKY;
    }
}
