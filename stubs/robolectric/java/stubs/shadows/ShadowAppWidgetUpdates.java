/*
 * Robolectric shadow standing in for the launcher side of AppWidgetManager.updateAppWidget(
 * ComponentName, RemoteViews), which Robolectric's own shadow lacks (the call reaches no widget
 * host): the views go to every widget of that provider, as the system hands them on.
 */
package stubs.shadows;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

@Implements(AppWidgetManager.class)
public class ShadowAppWidgetUpdates extends ShadowAppWidgetManager {
    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        updateAppWidget(getAppWidgetIds(provider), views);
    }
}
