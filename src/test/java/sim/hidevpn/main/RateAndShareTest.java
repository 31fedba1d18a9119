package sim.hidevpn.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import sim.hidevpn.App;
import sim.hidevpn.R;
import sim.hidevpn.connection.ConnectionManager.ConnectionStatus;
import sim.hidevpn.main.ui.MainActivity;
import sim.hidevpn.settings.Settings2;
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

    private void tapConnect(ConnectionStatus then) {
        host.current().findViewById(R.id.connectButton).performClick();
        assertTrue(host.runUntil(30000, () -> {
            host.passTime(100);
            return App.getConnection().getStatus() == then;
        }));
    }

    private Activity reopenMain() {
        Activity main = host.launch(new Intent(host.app, MainActivity.class));
        host.idle();
        return main;
    }

    private static android.support.v4.widget.DrawerLayout drawer(android.view.View view) {
        if (view instanceof android.support.v4.widget.DrawerLayout) {
            return (android.support.v4.widget.DrawerLayout) view;
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            android.support.v4.widget.DrawerLayout found = drawer(((android.view.ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void shareOffersTheLink() {
        drawer(host.current().getWindow().getDecorView()).openDrawer(android.view.Gravity.START, false);
        host.idle();
        host.click(host.current().getWindow().getDecorView(), host.app.getString(R.string.share));
        Intent chooser = host.outside.get(host.outside.size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Protect your connection with this VPN app: https://veil.example/share",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rateDialogAfterThreeGoodConnectionsOverAWeek() {
        for (int i = 0; i < 3; i++) {
            tapConnect(ConnectionStatus.CONNECTED);
            if (i < 2) {
                tapConnect(ConnectionStatus.DISCONNECTED);
            }
        }
        Dialog before = ShadowDialog.getLatestDialog();
        reopenMain();
        assertSame(before, ShadowDialog.getLatestDialog());

        // a week passes
        long first = Settings2.getLong("sim.hidevpn.first_launch_timestamp", -1L);
        Settings2.putLong2("sim.hidevpn.first_launch_timestamp", first - 7 * 24 * 3600 * 1000L);
        reopenMain();
        AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame(before, rate);
        assertTrue(Host.texts(rate.getWindow().getDecorView()).containsAll(java.util.Arrays.asList(
                host.app.getString(R.string.rate_our_app), host.app.getString(R.string.later))));
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        assertEquals("market://details?id=sim.hidevpn", host.outside.get(host.outside.size() - 1).getDataString());

        reopenMain();
        assertSame(rate, ShadowDialog.getLatestDialog());
    }
}
