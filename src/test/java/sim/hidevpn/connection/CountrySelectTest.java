/*
 * Drives the country list opened from the main screen, using the host's server data. It checks row
 * order and which rows can be chosen, re-sorting, the P2P warning, pull-to-refresh, the purchase
 * button, the per-country server dialog and switching country while connected. Rows are read by
 * building each adapter view fresh and joining its texts, so assertions compare whole rows as
 * strings.
 */
package sim.hidevpn.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

import sim.hidevpn.App;
import sim.hidevpn.R;
import sim.hidevpn.connection.ConnectionManager.ConnectionStatus;
import sim.hidevpn.connection.ui.CountrySelectFragment;
import sim.hidevpn.main.ui.MainFragment;
import sim.hidevpn.payment.ui.PaymentMethodFragment;
import sim.hidevpn.start.Host;

/** The country list (CountrySelectFragment), opened from the main screen's country. */
@RunWith(RobolectricTestRunner.class)
public class CountrySelectTest extends ConnectionTestBase {

    private Object content() {
        // Returns whatever fragment fills the content area; tests check its class to see which
        // screen is shown.
        return main.getSupportFragmentManager().findFragmentById(R.id.contentPlaceholder);
    }

    private ListView open() {
        main.findViewById(R.id.selectedCountryLayout).performClick();
        host.idle();
        assertTrue(content() instanceof CountrySelectFragment);
        return main.findViewById(R.id.listView);
    }

    private View row(ListView list, int position) {
        // With no view to reuse, the adapter builds a new row, so the row reflects the adapter's
        // current data.
        return list.getAdapter().getView(position, null, list);
    }

    /** Each row's texts, one line each. */
    private List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(String.join(" ", Host.texts(row(list, i))));
        }
        return rows;
    }

    @Test
    public void sortsLocksRefreshesAndWarnsOfP2p() {
        start();
        ListView list = open();
        // The locked header's texts come from inflating its own layout, so its row is compared
        // without spelling out its strings here.
        String locked = String.join(" ", Host.texts(main.getLayoutInflater().inflate(R.layout.view_country_locked_header, null)));
        // by priority: Auto, then the countries the account may use, the locked header, the others by name
        assertEquals(Arrays.asList("Auto (fastest)", "Germany Servers", "Netherlands", "United States No P2P Servers",
                "United Kingdom No P2P", locked, "Japan", "Sweden"), rows(list));
        // Row 4 (United Kingdom, above the header) can be chosen. Row 6 (Japan, below it) is
        // locked and cannot.
        assertTrue(list.getAdapter().isEnabled(4));
        assertTrue(!list.getAdapter().isEnabled(6));
        Shadows.shadowOf(main).clickMenuItem(R.id.menuSort);
        // The second sort option only swaps the two United rows into name order. Auto stays first,
        // and the header and the locked rows keep their places.
        dialog().getListView().performItemClick(null, 1, 1);
        assertEquals(Arrays.asList("Auto (fastest)", "Germany Servers", "Netherlands", "United Kingdom No P2P",
                "United States No P2P Servers", locked, "Japan", "Sweden"), rows(list));

        // After the re-sort, row 3 is United Kingdom, whose P2P button opens a dialog with the
        // no-P2P message.
        row(list, 3).findViewById(R.id.buttonP2PNotAllowed).performClick();
        assertEquals(main.getString(R.string.p2p_not_allowed_for_this_country),
                ((android.widget.TextView) dialog().findViewById(android.R.id.message)).getText().toString());

        // the user pulls the list down: the servers load again
        SwipeRefreshLayout swipe = main.findViewById(R.id.swipeRefreshLayout);
        // The listener is read from SwipeRefreshLayout's private mListener field and called
        // directly, the same call a pull-down makes.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        // The reload counts as done once the list is visible with all 8 rows, the spinner has
        // stopped and the connection manager holds servers again.
        assertTrue(until(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() == 8
                && !swipe.isRefreshing() && App.getConnection().getServers() != null));

        // Row 5 is the locked header; its purchase button leads to the payment method screen.
        row(list, 5).findViewById(R.id.purchaseButton).performClick();
        host.idle();
        assertTrue(content() instanceof PaymentMethodFragment);
    }

    @Test
    public void serverDialogPicksTheAntiDpiOnlyServer() {
        start();
        ListView list = open();
        // A long press on row 1 (Germany) opens that country's server dialog.
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, 1), 1, 1);
        ListView servers = dialog().getListView();
        assertEquals(Arrays.asList(main.getString(R.string.auto), "Frankfurt-1", "Frankfurt-2"), items(servers));
        // Auto is the first item and is the checked one when the dialog opens.
        assertEquals(0, servers.getCheckedItemPosition());
        servers.performItemClick(null, 2, 2);
        host.idle();
        assertTrue(content() instanceof MainFragment);
        main = (sim.hidevpn.main.ui.MainActivity) host.current();
        assertEquals("Frankfurt-2", text(R.id.selectedServerTextView));
        connect();
        // de-2 takes only the static key that OPENVPN_CONFIG hands out
        assertEquals("127.0.0.4", host.server.sessionAddress(account));
    }

    @Test
    public void choosingACountryWhileConnectedReconnects() {
        start();
        connect();
        assertEquals("127.0.0.2", host.server.sessionAddress(account));
        main.findViewById(R.id.selectedCountryLayout).performClick();
        // Opening the list while connected first asks in a dialog; its positive button goes on to
        // the list.
        dialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        ListView list = (ListView) main.findViewById(R.id.listView);
        // In the default order, row 2 is Netherlands.
        list.performItemClick(row(list, 2), 2, 2);
        host.idle();
        assertTrue(content() instanceof MainFragment);
        assertEquals("Netherlands", text(R.id.selectedCountryTextView));
        assertTrue(until(() -> "127.0.0.5".equals(host.server.sessionAddress(account))
                && App.getConnection().getStatus() == ConnectionStatus.CONNECTED));
        assertEquals(main.getString(R.string.disconnect), text(R.id.connectButton));
    }
}
