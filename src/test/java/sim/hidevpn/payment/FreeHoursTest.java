/*
 * Tests the free-hours list, which is drawer item 4. The list must show the offers in a fixed
 * order, and each offer network opens its own screen that closes back to MainActivity. The
 * free-app row opens the store. While connected, an offer first shows a warning whose positive
 * button disconnects. setUp launches StarterActivity as the launcher would and waits for the main
 * screen with an enabled connect button.
 */
package sim.hidevpn.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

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
import sim.hidevpn.main.ui.MainActivity;
import sim.hidevpn.payment.ui.FyberActivity;
import sim.hidevpn.payment.ui.SupersonicActivity;
import sim.hidevpn.payment.ui.TapjoyActivity;
import sim.hidevpn.start.Host;
import sim.hidevpn.ui.StarterActivity;

/** Get free hours: the offers, and the warning that keeps them closed while the VPN is on. */
@RunWith(RobolectricTestRunner.class)
public class FreeHoursTest {
    private Host host;
    private MainActivity main;

    @Before
    public void startApp() throws Exception {
        host = Host.start();
        host.launch(new Intent(Intent.ACTION_MAIN, null, host.app, StarterActivity.class));
        // An enabled connect button marks that sign-in and loading have finished, so tests can
        // connect at once.
        assertTrue(host.runUntil(60000, () -> host.current() instanceof MainActivity
                && host.current().findViewById(R.id.connectButton).isEnabled()));
        main = (MainActivity) host.current();
    }

    @After
    public void close() {
        host.close();
    }

    /**
     * Only laid-out children are searched; a missing row fails with the list's texts in the
     * message.
     */
    private void clickRow(String text) {
        RecyclerView list = main.findViewById(R.id.recyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Host.texts(list.getChildAt(i)).contains(text)) {
                list.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError(text + " not in " + Host.texts(list));
    }

    @Test
    public void eachOfferOpensItsScreenOrTheFreeAppsPage() {
        main.selectItem(4);
        host.idle();
        assertEquals(Arrays.asList("Nimbus FREE", "Tapjoy offerwall", "Fyber offerwall", "Supersonic offerwall", "Supersonic video"),
                Host.texts(main.findViewById(R.id.recyclerView)));
        // The free-app row is left out of this loop because it leaves the app instead of opening
        // an offer screen.
        for (String offer : Arrays.asList("Tapjoy offerwall", "Fyber offerwall", "Supersonic offerwall", "Supersonic video")) {
            clickRow(offer);
            host.idle();
            Activity screen = host.current();
            // Each offer screen shows the offer's name, which ties the row to the screen it
            // opened.
            assertEquals(offer, ((TextView) screen.findViewById(R.id.adNameTextView)).getText().toString());
            screen.findViewById(R.id.closeButton).performClick();
            host.idle();
            // Close must return to the same MainActivity instance, not to a new one.
            assertEquals(main, host.current());
        }
        clickRow("Nimbus FREE");
        // getNextStartedActivity takes the intent the app started; its data is the free app's
        // store page.
        assertEquals("market://details?id=sim.hidevpn.free", Shadows.shadowOf(host.app).getNextStartedActivity().getDataString());
    }

    @Test
    public void whileConnectedAnOfferWarnsAndItsDisconnectStopsTheConnection() {
        main.findViewById(R.id.connectButton).performClick();
        // The check that main is still current also waits out any screen that connecting may have
        // put in front.
        assertTrue(host.runUntil(30000, () -> App.getConnection().getStatus() == ConnectionStatus.CONNECTED && host.current() == main));
        main.selectItem(4);
        host.idle();
        clickRow("Fyber offerwall");
        // While connected, the offer does not open; a dialog warns instead and main stays current.
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.ad_without_vpn_warning),
                ((TextView) warning.findViewById(android.R.id.message)).getText().toString());
        assertEquals(main, host.current());
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog's positive button must bring the connection to DISCONNECTED within 20 s.
        assertTrue(host.runUntil(20000, () -> App.getConnection().getStatus() == ConnectionStatus.DISCONNECTED));
    }
}
