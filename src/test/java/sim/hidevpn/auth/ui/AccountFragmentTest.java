/*
 * Robolectric tests of the account screen opened from the main screen's drawer. Before each test a
 * Host starts the app, which ends on the main screen with a device account; after each the host is
 * closed. The tests check the expiry date and the sign-in and register buttons of a device
 * account, the warning dialog before signing in while time remains, and copying the name and
 * signing out of a user, after which the app holds a different account named device-.
 */
package sim.hidevpn.auth.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import sim.hidevpn.App;
import sim.hidevpn.R;
import sim.hidevpn.auth.Accounts;
import sim.hidevpn.main.ui.MainActivity;
import sim.hidevpn.start.Host;

@RunWith(RobolectricTestRunner.class)
public class AccountFragmentTest {
    private Host host;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        host = Host.start();
        main = Accounts.start(host);
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** The drawer's account item; waits until the screen shows the account. */
    private void openAccount() {
        // Drawer item 1 opens the account screen; the wait also needs remaining seconds above
        // zero, so the expiry check below has a known time to compare with.
        main.selectItem(1);
        assertTrue(host.runUntil(20000, () -> shown(R.id.contentLayout) && App.getConnection().getRemainingSeconds() > 0));
    }

    /**
     * A view missing from the current layout counts as not shown, so absence and hiding are
     * treated alike.
     */
    private boolean shown(int id) {
        View view = main.findViewById(id);
        return view != null && view.isShown();
    }

    @Test
    public void deviceAccountShowsExpiryAndOffersSignInAndRegister() throws Exception {
        openAccount();
        // Expected expiry is now plus the remaining seconds; 1000L keeps the product in long, e.g.
        // 7,776,000 s gives 7,776,000,000 ms, beyond int range.
        long expected = System.currentTimeMillis() + App.getConnection().getRemainingSeconds() * 1000L;
        String date = ((TextView) main.findViewById(R.id.subscriptionExpirationDateTextView)).getText().toString();
        long shown = new SimpleDateFormat("dd MMMM yyyy HH:mm", Locale.getDefault()).parse(date).getTime();
        // The shown date has minutes only and is read after the remaining time, so up to 120000 ms
        // (two minutes) of difference is allowed.
        assertTrue(date, Math.abs(shown - expected) < 120000);
        assertTrue(shown(R.id.loginRegisterLayout));
        assertTrue(!shown(R.id.logoutButton) && !shown(R.id.noSubscriptionTextView));

        main.findViewById(R.id.registerButton).performClick();
        // Idling runs the pending main-thread work, so the started RegisterActivity becomes
        // current.
        host.idle();
        assertTrue(host.current() instanceof RegisterActivity);
    }

    @Test
    public void signInWhileTimeRemainsAsksFirst() {
        openAccount();
        main.findViewById(R.id.loginButton).performClick();
        // The click shows a dialog instead of leaving; Robolectric's ShadowDialog returns the
        // latest one shown.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.sign_in_warning),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Idling before the positive button is pressed shows that the dialog alone keeps the main
        // screen current.
        host.idle();
        assertTrue(host.current() instanceof MainActivity);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        assertTrue(host.current() instanceof LoginActivity);
    }

    @Test
    public void signedInUserCopiesNameAndSignsOut() throws Exception {
        // The user's server account is kept so that, after sign-out, the new token can be shown to
        // belong to another account.
        Accounts.registerElsewhere(host, "ann@mail.test", "secret1");
        String user = host.server.accountOfUser("ann@mail.test");
        Accounts.signIn(host, "ann@mail.test", "secret1");
        openAccount();
        assertEquals("ann@mail.test", ((TextView) main.findViewById(R.id.usernameTextView)).getText().toString());
        assertTrue(shown(R.id.logoutButton) && !shown(R.id.loginRegisterLayout));

        main.findViewById(R.id.copyButton).performClick();
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        // The username is the first item of the primary clip, and a toast confirms the copy.
        assertEquals("ann@mail.test", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(main.getString(R.string.username_copied_to_clipboard), ShadowToast.getTextOfLatestToast());

        main.findViewById(R.id.logoutButton).performClick();
        // Sign-out is awaited with the clock running, until the login and register layout returns
        // and a valid token is held again.
        assertTrue(Accounts.later(host, () -> shown(R.id.loginRegisterLayout) && App.getAuth().hasValidToken()));
        String now = host.server.accountOfToken(App.getAuth().getToken());
        // The new token belongs to a different account whose name starts with device-, so signing
        // out switches to a device account instead of keeping the user's.
        assertNotEquals(user, now);
        assertTrue(host.server.usernameOf(now).startsWith("device-"));
        assertTrue(!shown(R.id.logoutButton));
    }
}
