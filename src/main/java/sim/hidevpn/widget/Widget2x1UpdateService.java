/*
 * A short-lived service that renders the 2x1 widget, pushes it to every instance of
 * Widget2x1.COMPONENT and then stops itself. buildViews picks a show method from network
 * availability and connection status. The connected and disconnected states reuse showIpInfo for
 * the text lines, while the connecting and disconnecting states share showConnectingStatus. The
 * info area opens the app through StarterActivity, and the status area sends the ConnectorService
 * tap intent.
 */
package sim.hidevpn.widget;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.view.View;
import android.widget.RemoteViews;

import sim.hidevpn.App;
import sim.hidevpn.R;
import sim.hidevpn.connection.ConnectorService;
import sim.hidevpn.connection.model.ServerLocation;
import sim.hidevpn.ui.StarterActivity;
import sim.hidevpn.utils.NetworkState;

public class Widget2x1UpdateService extends Service {
  public static void start(Context context) {
    Intent intent = new Intent(context, Widget2x1UpdateService.class);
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
    widgetManager.updateAppWidget(Widget2x1.COMPONENT, rv);
    stopSelf();
    return START_NOT_STICKY;
  }

  private RemoteViews buildViews() {
    RemoteViews rv = new RemoteViews(getPackageName(), R.layout.widget_2x1);
    boolean isNetConnected = NetworkState.isConnected(this);
    // Lack of network overrides the connection status entirely.
    if (isNetConnected) {
      switch (App.getConnection().getStatus()) {
        case DISCONNECTED: {
          showDisconnected(rv);
          break;
        }
        case CONNECTED: {
          showConnected(rv);
          break;
        }
        case CONNECTING: {
          showConnecting(rv);
          break;
        }
        case DISCONNECTING: {
          showDisconnecting(rv);
        }
      }
    } else {
      showNoInternet(rv);
    }
    // There are two tap targets: the text area opens the app, and the toggle area acts on the
    // connection.
    rv.setOnClickPendingIntent(R.id.infoLayout, StarterActivity.createPendingIntent(this));
    rv.setOnClickPendingIntent(R.id.statusLayout, ConnectorService.getWidgetTapIntent(this));
    return rv;
  }

  private void showDisconnected(RemoteViews rv) {
    showIpInfo(rv);
    rv.setImageViewResource(R.id.logoImageView, R.drawable.logo_small_opacity);
    rv.setInt(R.id.toggleLayout, "setBackgroundResource",
        R.drawable.widget_right_toggle_disabled);
  }

  private void showConnected(RemoteViews rv) {
    showIpInfo(rv);
    rv.setImageViewResource(R.id.logoImageView, R.drawable.logo_small);
    rv.setInt(R.id.toggleLayout, "setBackgroundResource",
        R.drawable.widget_right_toggle_enabled);
  }

  private void showConnecting(RemoteViews rv) {
    showConnectingStatus(rv, R.string.connecting);
  }

  private void showDisconnecting(RemoteViews rv) {
    showConnectingStatus(rv, R.string.disconnecting);
  }

  private void showNoInternet(RemoteViews rv) {
    rv.setViewVisibility(R.id.textLine1, View.GONE);
    rv.setBoolean(R.id.textLine2, "setSingleLine", false);
    rv.setViewVisibility(R.id.textLine2, View.VISIBLE);
    rv.setTextViewText(R.id.textLine2, getString(R.string.no_internet));
    rv.setViewVisibility(R.id.textLine3, View.GONE);
    rv.setImageViewResource(R.id.logoImageView, R.drawable.logo_small_opacity);
    rv.setInt(R.id.toggleLayout, "setBackgroundResource",
        R.drawable.widget_right_toggle_disabled);
  }

  private void showIpInfo(RemoteViews rv) {
    if (App.getConnection().isAuthPending()) {
      rv.setViewVisibility(R.id.textLine1, View.GONE);
      rv.setBoolean(R.id.textLine2, "setSingleLine", false);
      rv.setViewVisibility(R.id.textLine2, View.VISIBLE);
      rv.setTextViewText(R.id.textLine2, getResources().getString(R.string.getting_ip));
      rv.setViewVisibility(R.id.textLine3, View.GONE);
    } else {
      String countryCode = App.getConnection().getCountryCode();
      rv.setViewVisibility(R.id.textLine1, View.VISIBLE);
      rv.setTextViewText(R.id.textLine1, ServerLocation.getCountryName(countryCode));
      rv.setBoolean(R.id.textLine2, "setSingleLine", true);
      rv.setViewVisibility(R.id.textLine2, View.VISIBLE);
      rv.setTextViewText(R.id.textLine2, App.getConnection().getCurrentIp());
      rv.setViewVisibility(R.id.textLine3, View.VISIBLE);

      String city = App.getConnection().getCity();
      if (city != null && city.length() > 0) {
        rv.setTextViewText(R.id.textLine3, city);
      } else {
        rv.setViewVisibility(R.id.textLine3, View.GONE);
      }
    }
  }

  private void showConnectingStatus(RemoteViews rv, int statusStringId) {
    rv.setViewVisibility(R.id.textLine1, View.VISIBLE);
    rv.setTextViewText(R.id.textLine1, getString(statusStringId));

    rv.setBoolean(R.id.textLine2, "setSingleLine", true);
    rv.setViewVisibility(R.id.textLine2, View.VISIBLE);
    rv.setTextViewText(R.id.textLine2, getString(R.string.wait_please));
    rv.setViewVisibility(R.id.textLine3, View.GONE);

    rv.setImageViewResource(R.id.logoImageView, R.drawable.logo_small);
    rv.setInt(R.id.toggleLayout, "setBackgroundResource",
        R.drawable.widget_right_toggle_disabled);
  }
}
