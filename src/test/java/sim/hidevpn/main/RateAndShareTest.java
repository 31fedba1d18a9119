/*
 * Tests the drawer's Share item and the rating prompt. Share must hand Android a chooser that
 * wraps a send intent. The prompt is driven through the connect button: tap waits for the button's
 * label, clicks it, then waits for the connection status. reopenMain relaunches MainActivity, and
 * the test checks whether a new dialog appeared. The first-launch time stored in Settings is moved
 * back to make a week pass.
 */
package sim.hidevpn.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.widget.Button;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import sim.hidevpn.App;
import sim.hidevpn.R;
import sim.hidevpn.connection.ConnectionManager.ConnectionStatus;
import sim.hidevpn.connection.openvpn.OpenVpnService;
import sim.hidevpn.main.ui.MainActivity;
import sim.hidevpn.settings.Settings;
import sim.hidevpn.start.Host;

@RunWith(RobolectricTestRunner.class)
public class RateAndShareTest {
    private Host host;

    @Before
    public void start() throws Exception {
        host = Host.start();
        assertTrue(host.startApp());
    }

    @After
    public void close() {
        host.close();
    }

    /** The user waits for the connect button to offer the label, taps it and waits for the status. */
    private void tap(int label, ConnectionStatus then) {
        // Looked up on every call because the current activity may change between taps.
        Button button = host.current().findViewById(R.id.connectButton);
        // The label shows the button's state; tapping while it still shows the other label would
        // switch the connection the wrong way.
        assertTrue(host.runUntil(30000, () -> button.isEnabled() && button.getText().equals(host.app.getString(label))));
        button.performClick();
        // after a disconnect also for the VPN service to end: a start sent before the host ends it goes to it
        assertTrue(host.runUntil(30000, () -> {
            // The clock moves 100 ms per check so that connection work scheduled on it can run.
            host.passTime(100);
            OpenVpnService vpn = host.service(OpenVpnService.class);
            // For CONNECTED the status alone is enough. For DISCONNECTED the VPN service must also
            // be gone or have stopped itself.
            return App.getConnection().getStatus() == then && (then == ConnectionStatus.CONNECTED
                    || vpn == null || Shadows.shadowOf(vpn).isStoppedBySelf());
        }));
        host.idle();
    }

    private void reopenMain() {
        // A fresh launch of the main screen is where a rating dialog can appear.
        host.launch(new Intent(host.app, MainActivity.class));
        host.idle();
    }

    @Test
    public void shareOffersTheLink() {
        ((DrawerLayout) host.current().findViewById(R.id.material_drawer_layout)).openDrawer(Gravity.START, false);
        host.idle();
        host.click(host.current().getWindow().getDecorView(), host.app.getString(R.string.share));
        // host.outside records the intents sent out of the app; the last one is the chooser from
        // the Share click.
        Intent chooser = host.outside.get(host.outside.size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Protect your connection with this VPN app: https://veil.example/share",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rateDialogAfterThreeGoodConnectionsOverAWeek() {
        // Three connects with a disconnect between each, ending connected: three successful
        // connections.
        for (int i = 0; i < 3; i++) {
            tap(R.string.connect, ConnectionStatus.CONNECTED);
            if (i < 2) {
                tap(R.string.disconnect, ConnectionStatus.DISCONNECTED);
            }
        }
        // Reopening right after the third connection must not raise a new dialog, because the week
        // has not yet passed.
        Dialog before = ShadowDialog.getLatestDialog();
        reopenMain();
        assertSame(before, ShadowDialog.getLatestDialog());

        // a week passes
        long first = Settings.getLong("sim.hidevpn.first_launch_timestamp", -1L);
        // Moves the first launch back 7 days: 7 * 24 * 3600 * 1000 = 604,800,000 ms.
        Settings.putLong("sim.hidevpn.first_launch_timestamp", first - 7 * 24 * 3600 * 1000L);
        reopenMain();
        AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame(before, rate);
        assertTrue(Host.texts(rate.getWindow().getDecorView()).containsAll(Arrays.asList("Rate our app", "Later")));
        // The positive button opens the app's store page, which is recorded as the last outgoing
        // intent.
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        assertEquals("market://details?id=sim.hidevpn", host.outside.get(host.outside.size() - 1).getDataString());

        // Once the user has rated, reopening shows no new dialog.
        reopenMain();
        assertSame(rate, ShadowDialog.getLatestDialog());
    }
}
