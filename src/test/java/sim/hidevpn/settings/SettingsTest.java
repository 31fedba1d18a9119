/*
 * Checks the settings screen: the auto-connect summary follows the chosen value, a connection
 * setting change warns only once the connection has left DISCONNECTED, and each navigation row
 * opens its screen and returns to settings. The shared preference helper is also used by the other
 * test classes to reach entries by key.
 */
package sim.hidevpn.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import sim.hidevpn.App;
import sim.hidevpn.R;
import sim.hidevpn.connection.ConnectionManager.ConnectionStatus;
import sim.hidevpn.connection.ui.LogActivity;
import sim.hidevpn.settings.ui.AboutActivity;
import sim.hidevpn.settings.ui.EndpointsActivity;
import sim.hidevpn.settings.ui.ForwardingActivity;
import sim.hidevpn.settings.ui.SettingsActivity;
import sim.hidevpn.start.Host;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Host host;

    @Before
    public void start() throws Exception {
        host = Host.start();
    }

    @After
    public void close() {
        host.close();
    }

    private Activity openSettings() {
        return host.launch(new Intent(host.app, SettingsActivity.class));
    }

    /** The settings screen's entry of the key (without the "sim.hidevpn." prefix). */
    public static Preference preference(Activity settings, String key) {
        return ((PreferenceFragmentCompat) ((AppCompatActivity) settings).getSupportFragmentManager()
                .findFragmentById(R.id.settingsFragment)).findPreference("sim.hidevpn." + key);
    }

    @Test
    public void autoConnectSummaryShowsTheChoice() {
        Activity settings = openSettings();
        assertTrue(Host.texts(settings.getWindow().getDecorView()).contains("Off"));
        ((ListPreference) preference(settings, "auto_connect")).setValue("2");
        host.idle();
        assertTrue(Host.texts(settings.getWindow().getDecorView()).contains("When a Wi-Fi network connects"));
    }

    @Test
    public void connectionSettingChangeWarnsOnlyWhileNotDisconnected() {
        assertTrue(host.startApp());
        Activity settings = openSettings();
        // The latest dialog is captured before the toggle, so assertSame shows that no new dialog
        // appeared while disconnected.
        Dialog before = ShadowDialog.getLatestDialog();
        host.click(settings.getWindow().getDecorView(), "Use UDP");
        assertSame(before, ShadowDialog.getLatestDialog());
        host.finish(settings);

        // The main screen's connect button moves the status off DISCONNECTED within 20 s, and
        // after that the same kind of change raises the notice.
        host.current().findViewById(R.id.connectButton).performClick();
        assertTrue(host.runUntil(20000, () -> App.getConnection().getStatus() != ConnectionStatus.DISCONNECTED));
        settings = openSettings();
        host.click(settings.getWindow().getDecorView(), "Anti-DPI mode");
        Dialog notice = ShadowDialog.getLatestDialog();
        assertNotSame(before, notice);
        assertTrue(notice.isShowing());
        assertEquals(settings.getString(R.string.setting_will_be_applied),
                ((TextView) notice.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void rowsOpenTheirScreens() {
        Activity settings = openSettings();
        // The keys and screens arrays pair up by index: each preference key goes with the activity
        // class its row opens.
        String[] keys = {"connection_log", "port_forwarding", "endpoints", "about"};
        Class<?>[] screens = {LogActivity.class, ForwardingActivity.class, EndpointsActivity.class, AboutActivity.class};
        for (int i = 0; i < keys.length; i++) {
            preference(settings, keys[i]).performClick();
            host.idle();
            assertEquals(screens[i], host.current().getClass());
            // Finishing the opened screen must leave the same settings instance on top before the
            // next row is tried.
            host.finish(host.current());
            assertSame(settings, host.current());
        }
    }
}
