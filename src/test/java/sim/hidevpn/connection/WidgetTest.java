/*
 * Places both home-screen widgets through Robolectric's AppWidgetManager shadow and checks what
 * they show before, during and after a connection. A tap on the small widget's root and a tap on
 * the wide widget's status area each toggle the connection. Drawables are compared by the resource
 * id they were created from.
 */
package sim.hidevpn.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.appwidget.AppWidgetManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAppWidgetManager;

import sim.hidevpn.App;
import sim.hidevpn.R;
import sim.hidevpn.connection.ConnectionManager.ConnectionStatus;
import sim.hidevpn.widget.Widget1x1;
import sim.hidevpn.widget.Widget2x1;

/** The two home-screen widgets: what they show, and a tap that toggles the connection. */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest extends ConnectionTestBase {

    private static int logo(View widget) {
        // getCreatedFromResId gives the drawable's resource id, so it can be compared with
        // R.drawable constants.
        return Shadows.shadowOf(((ImageView) widget.findViewById(R.id.logoImageView)).getDrawable()).getCreatedFromResId();
    }

    private static int toggle(View widget) {
        return Shadows.shadowOf(widget.findViewById(R.id.toggleLayout).getBackground()).getCreatedFromResId();
    }

    private static String line(View widget, int id) {
        View line = widget.findViewById(id);
        // A hidden line reads as null, so an assertion can tell a hidden line from an empty one.
        return line.getVisibility() == View.VISIBLE ? ((TextView) line).getText().toString() : null;
    }

    @Test
    public void widgetsShowTheStateAndToggleIt() {
        start();
        // the user places both widgets on the home screen
        ShadowAppWidgetManager widgets = Shadows.shadowOf(AppWidgetManager.getInstance(host.app));
        int small = widgets.createWidget(Widget1x1.class, R.layout.widget_1x1);
        int wide = widgets.createWidget(Widget2x1.class, R.layout.widget_2x1);
        assertTrue(until(() -> "127.0.0.1".equals(line(widgets.getViewFor(wide), R.id.textLine2))));
        assertEquals(R.drawable.logo_small_opacity, logo(widgets.getViewFor(small)));
        assertEquals(R.drawable.widget_toggle_disabled, toggle(widgets.getViewFor(small)));
        assertEquals("Finland", line(widgets.getViewFor(wide), R.id.textLine1));
        assertEquals("Helsinki", line(widgets.getViewFor(wide), R.id.textLine3));

        // A tap on the small widget's root starts a connection.
        widgets.getViewFor(small).findViewById(R.id.root).performClick();
        assertTrue(is(ConnectionStatus.CONNECTED));
        assertTrue(until(() -> "Germany".equals(line(widgets.getViewFor(wide), R.id.textLine1))));
        assertEquals("127.0.0.2", line(widgets.getViewFor(wide), R.id.textLine2));
        assertEquals(R.drawable.logo_small, logo(widgets.getViewFor(small)));
        assertEquals(R.drawable.widget_toggle_enabled, toggle(widgets.getViewFor(small)));
        assertEquals(R.drawable.widget_right_toggle_enabled, toggle(widgets.getViewFor(wide)));

        // A tap on the wide widget's status area disconnects.
        widgets.getViewFor(wide).findViewById(R.id.statusLayout).performClick();
        assertTrue(is(ConnectionStatus.DISCONNECTED));
        // The toggle drawable is polled for on its own, because the status wait above does not
        // wait for the widgets.
        assertTrue(until(() -> toggle(widgets.getViewFor(small)) == R.drawable.widget_toggle_disabled));
        assertEquals(R.drawable.widget_right_toggle_disabled, toggle(widgets.getViewFor(wide)));
        assertEquals(ConnectionStatus.DISCONNECTED, App.getConnection().getStatus());
    }
}
