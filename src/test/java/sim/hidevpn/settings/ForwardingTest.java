/*
 * Drives the port forwarding screen after a full sign-in (startApp in setup) and checks the result
 * on both the screen and the server. rules() reads the map the server keeps for the signed-in
 * account, so assertions see what was stored. In these runs, each new rule gets the next outside
 * port from 40000: 8080 then 8081 become 40000 and 40001. A port already used by a rule is refused
 * with a failure toast, and the map stays unchanged.
 */
package sim.hidevpn.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import sim.hidevpn.App;
import sim.hidevpn.R;
import sim.hidevpn.settings.ui.ForwardingActivity;
import sim.hidevpn.start.Host;

@RunWith(RobolectricTestRunner.class)
public class ForwardingTest {
    private Host host;
    private Activity screen;

    @Before
    public void start() throws Exception {
        host = Host.start();
        assertTrue(host.startApp());
    }

    @After
    public void close() {
        host.close();
    }

    private void open() {
        screen = host.launch(new Intent(host.app, ForwardingActivity.class));
        // The list is the swipe layout, and it only becomes visible once the rules have loaded, so
        // open returns with a loaded screen.
        assertTrue(host.runUntil(10000, () -> list().getVisibility() == View.VISIBLE));
    }

    private View list() {
        return screen.findViewById(R.id.swipeRefreshLayout);
    }

    /**
     * Looks up the account behind the app's current token on the server. Its map prints as outside
     * to inside port, for example {40000=8080}.
     */
    private Map<String, String> rules() {
        return host.server.forwardingsOf(host.server.accountOfToken(App.getAuth().getToken()));
    }

    private AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Types the port into the open rule dialog and confirms it. */
    private void enter(String port) {
        // Clears the last toast before confirming, so a later toast check cannot match one left
        // over from an earlier step.
        ShadowToast.reset();
        ((EditText) dialog().findViewById(R.id.txt)).setText(port);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
    }

    private void newRule(String port) {
        Shadows.shadowOf(screen).clickMenuItem(R.id.menuNew);
        enter(port);
    }

    private void select(String text, String action) {
        host.click(list(), text);
        host.click(screen.getWindow().getDecorView(), action);
    }

    /**
     * Polls for up to 20 s and moves the clock an extra second each round, so delayed or retried
     * requests get to run before the toast text is compared.
     */
    private void toast(int text) {
        assertTrue(host.runUntil(20000, () -> {
            host.passTime(1000);
            return screen.getString(text).equals(ShadowToast.getTextOfLatestToast());
        }));
    }

    @Test
    public void newRuleNeedsAPortInRange() {
        open();
        // 70000 is above the highest TCP port, 65535, and the out-of-range toast is checked at
        // once. The server map later holds only the 8080 rule.
        newRule("70000");
        assertEquals(screen.getString(R.string.port_out_of_range), ShadowToast.getTextOfLatestToast());
        newRule("8080");
        assertTrue(host.runUntil(10000, () -> Host.texts(list()).contains("8080")));
        assertEquals("{40000=8080}", rules().toString());
        assertTrue(Host.texts(list()).contains("40000"));

        // A second rule for inside port 8080 fails, and the server map still has one entry.
        newRule("8080");
        toast(R.string.new_port_forwarding_failed);
        assertEquals("{40000=8080}", rules().toString());
    }

    @Test
    public void listRetriesAfterFailure() throws Exception {
        int port = host.server.getPort();
        host.server.stop();
        // The screen opens with the server down, so the failure layout shows. The server restarts
        // on the same port because the stored endpoint URL includes that port. The refresh button
        // then loads the list and hides the failure layout.
        screen = host.launch(new Intent(host.app, ForwardingActivity.class));
        View failed = screen.findViewById(R.id.loadFailedLayout);
        assertTrue(host.runUntil(20000, () -> {
            host.passTime(1000);
            return failed.getVisibility() == View.VISIBLE;
        }));
        host.server.start(port);
        screen.findViewById(R.id.refreshButton).performClick();
        assertTrue(host.runUntil(20000, () -> {
            host.passTime(1000);
            return list().getVisibility() == View.VISIBLE;
        }));
        assertEquals(View.GONE, failed.getVisibility());
    }

    @Test
    public void pullToRefreshKeepsTheListAndItsSpinner() {
        open();
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) list();
        // the user's pull: the spinner shows and the layout asks for the list again
        swipe.setRefreshing(true);
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        assertEquals(View.VISIBLE, swipe.getVisibility());
        // After the reload ends the spinner stops, and the list must still be visible rather than
        // replaced by a loading or failure layout.
        assertTrue(host.runUntil(10000, () -> !swipe.isRefreshing()));
        assertEquals(View.VISIBLE, swipe.getVisibility());
    }

    @Test
    public void editChangesTheSelectedRule() {
        open();
        newRule("8080");
        assertTrue(host.runUntil(10000, () -> Host.texts(list()).contains("8080")));
        newRule("8081");
        assertTrue(host.runUntil(10000, () -> Host.texts(list()).contains("8081")));

        // Tapping a row opens its action menu headed "outside → inside". Editing 8080 to 8081, a
        // port another rule already uses, must fail.
        host.click(list(), "8080");
        assertTrue(Host.texts(screen.getWindow().getDecorView()).contains("40000 \u2192 8080"));
        host.click(screen.getWindow().getDecorView(), screen.getString(R.string.edit));
        assertEquals("8080", ((TextView) dialog().findViewById(R.id.txt)).getText().toString());
        enter("8081");
        toast(R.string.edit_port_forwarding_failed);

        select("8080", screen.getString(R.string.edit));
        enter("9090");
        toast(R.string.edit_port_forwarding_success);
        // Only the edited rule changes: 40000 now points to 9090, and 40001 keeps 8081.
        assertEquals("{40000=9090, 40001=8081}", rules().toString());
        assertTrue(host.runUntil(10000, () -> list().isShown() && Host.texts(list()).contains("9090")
                && !Host.texts(list()).contains("8080")));
    }

    @Test
    public void removeAsksFirst() throws Exception {
        open();
        newRule("8080");
        assertTrue(host.runUntil(10000, () -> Host.texts(list()).contains("8080")));

        select("8080", screen.getString(R.string.remove));
        assertTrue(Host.texts(dialog().getWindow().getDecorView())
                .contains(screen.getString(R.string.remove_port_forwarding_warning, "40000 \u2192 8080")));
        // The negative button cancels the removal, so the server still holds the rule.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.idle();
        assertEquals("{40000=8080}", rules().toString());

        int port = host.server.getPort();
        // With the server down the removal fails. After a restart on the same port, the same steps
        // succeed and the map ends empty.
        host.server.stop();
        select("8080", screen.getString(R.string.remove));
        ShadowToast.reset();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        toast(R.string.remove_port_forwarding_failed);

        host.server.start(port);
        select("8080", screen.getString(R.string.remove));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        toast(R.string.remove_port_forwarding_success);
        assertEquals("{}", rules().toString());
        assertTrue(host.runUntil(10000, () -> list().isShown() && !Host.texts(list()).contains("8080")));
    }
}
