/*
 * An app widget provider that hands all updates to Widget2x1UpdateService, which redraws every
 * placed instance at once through COMPONENT.
 */
package sim.hidevpn.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;

public class Widget2x1 extends AppWidgetProvider {
  public final static ComponentName COMPONENT =
      new ComponentName("sim.hidevpn", Widget2x1.class.getName());

  /**
   * Starts the service only when at least one instance of this widget is placed, so the app can
   * call this freely.
   */
  public static void requestUpdate(Context context) {
    boolean widgetExists = AppWidgetManager.getInstance(context).
        getAppWidgetIds(COMPONENT).length > 0;
    if (widgetExists) {
      Widget2x1UpdateService.start(context);
    }
  }

  @Override
  public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    Widget2x1UpdateService.start(context);
  }
}
