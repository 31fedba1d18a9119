/*
 * A short-lived service that renders the 1x1 widget from network availability and the VPN
 * connection status. It pushes the views to all instances of Widget1x1.COMPONENT and then stops
 * itself. A tap anywhere on the widget fires the pending intent from ConnectorService.
 */
package sim.hidevpn.widget;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.widget.RemoteViews;

import sim.hidevpn.App;
import sim.hidevpn.R;
import sim.hidevpn.connection.ConnectorService;
import sim.hidevpn.utils.NetworkState;

public class Widget1x1UpdateService extends Service {
  public static void start(Context context) {
    Intent intent = new Intent(context, Widget1x1UpdateService.class);
    context.startService(intent);
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    AppWidgetManager widgetManager = AppWidgetManager.getInstance(this);
    RemoteViews rv = buildViews();
    widgetManager.updateAppWidget(Widget1x1.COMPONENT, rv);
    stopSelf();
    return START_NOT_STICKY;
  }

  private RemoteViews buildViews() {
    RemoteViews rv = new RemoteViews(getPackageName(), R.layout.widget_1x1);
    boolean isNetConnected = NetworkState.isConnected(this);
    // Without network the widget looks the same as DISCONNECTED, with a faded logo and a disabled
    // toggle.
    if (isNetConnected) {
      switch (App.getConnection().getStatus()) {
        case DISCONNECTED:
          rv.setImageViewResource(R.id.logoImageView, R.drawable.logo_small_opacity);
          // setInt makes the widget host call the named View method by reflection, which here sets
          // the toggle's background.
          rv.setInt(R.id.toggleLayout, "setBackgroundResource",
              R.drawable.widget_toggle_disabled);
          break;
        case CONNECTED:
          rv.setImageViewResource(R.id.logoImageView, R.drawable.logo_small);
          rv.setInt(R.id.toggleLayout, "setBackgroundResource",
              R.drawable.widget_toggle_enabled);
          break;
        // Transitional states show the full logo but keep the toggle disabled.
        case CONNECTING:
        case DISCONNECTING:
          rv.setImageViewResource(R.id.logoImageView, R.drawable.logo_small);
          rv.setInt(R.id.toggleLayout, "setBackgroundResource",
              R.drawable.widget_toggle_disabled);
      }
    } else {
      rv.setImageViewResource(R.id.logoImageView, R.drawable.logo_small_opacity);
      rv.setInt(R.id.toggleLayout, "setBackgroundResource",
          R.drawable.widget_toggle_disabled);
    }
    rv.setOnClickPendingIntent(R.id.root, ConnectorService.getWidgetTapIntent(this));
    return rv;
  }
}
