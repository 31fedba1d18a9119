/*
 * Tests the ticket form, which opens because support is never set online on the host's server.
 * openTicket brings each test to TicketActivity through Help and Support. Tests fill the two
 * EditTexts and send, either with the Send menu item (submit) or with the keyboard's Done action.
 * They then check the TextInputLayout errors, the tickets the server recorded, and which screen
 * comes next.
 */
package sim.hidevpn.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static sim.hidevpn.help.HelpScreens.*;

import android.support.design.widget.TextInputLayout;
import android.support.v4.app.FragmentActivity;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import sim.hidevpn.R;
import sim.hidevpn.help.ui.TicketActivity;
import sim.hidevpn.main.ui.MainActivity;
import sim.hidevpn.main.ui.MainFragment;
import sim.hidevpn.start.Host;

/** The ticket form that Support opens while support is offline. */
@RunWith(RobolectricTestRunner.class)
public class TicketTest {

    private Host host;

    @Before
    public void openTicket() throws Exception {
        host = startApp();
        openHelp(host);
        contactSupport(host);
        assertTrue(host.current() instanceof TicketActivity);
    }

    @After
    public void tearDown() {
        host.close();
    }

    private EditText input(int id) {
        return host.current().findViewById(id);
    }

    /**
     * Returns null when the layout shows no error, so a field that passed its check can be tested
     * with assertNull.
     */
    private String error(int layout) {
        CharSequence error = ((TextInputLayout) host.current().findViewById(layout)).getError();
        return error == null ? null : error.toString();
    }

    /** The user fills the form and taps Send. */
    private void submit(String email, String message) {
        input(R.id.emailEditText).setText(email);
        input(R.id.messageEditText).setText(message);
        // Send is a menu item, so it is clicked through Robolectric's activity shadow rather than
        // through a view.
        Shadows.shadowOf(host.current()).clickMenuItem(R.id.menuSend);
        host.idle();
    }

    @Test
    public void ticketIsOpenedAndMainScreenReturns() {
        input(R.id.emailEditText).setText("user@example.com");
        input(R.id.messageEditText).setText("The connection drops every hour.");
        // Done on the message field sends the form as well, without the menu.
        input(R.id.messageEditText).onEditorAction(EditorInfo.IME_ACTION_DONE);
        // A sent ticket returns to the main screen; runUntil gives the request up to 10 s of app
        // time.
        assertTrue(host.runUntil(10000, () -> host.current() instanceof MainActivity));
        Map<String, String> ticket = host.server.tickets().get(0);
        assertEquals("user@example.com", ticket.get("email"));
        // The server stores the message text under the key "name".
        assertEquals("The connection drops every hour.", ticket.get("name"));
        // The ticket carries the signed-in account, which the server finds by the app's token.
        assertEquals(account(host), ticket.get("account"));
        assertEquals(host.app.getString(R.string.message_sent), ShadowToast.getTextOfLatestToast());
        // Back on MainActivity, the content placeholder must hold MainFragment rather than the
        // help screen the user left.
        assertTrue(((FragmentActivity) host.current()).getSupportFragmentManager()
                .findFragmentById(R.id.contentPlaceholder) instanceof MainFragment);
    }

    /** Empty, invalid e-mail and a message under ten characters are refused before sending; the draft is kept. */
    @Test
    public void formChecksAndDraft() {
        // Each submit rewrites both fields, so the rules are checked one at a time: an empty
        // e-mail, then one with no dot after the @, then a 9-character message.
        submit("", "The connection drops every hour.");
        assertEquals(host.app.getString(R.string.email_must_be_filled), error(R.id.emailTextInputLayout));
        submit("user@example", "The connection drops every hour.");
        assertEquals(host.app.getString(R.string.email_is_not_valid), error(R.id.emailTextInputLayout));
        submit("user@example.com", "Too short");
        // The valid e-mail clears its earlier error, so only the message layout shows one.
        assertNull(error(R.id.emailTextInputLayout));
        assertEquals(host.app.getString(R.string.message_is_too_short), error(R.id.messageTextInputLayout));
        // None of the refused forms reached the server.
        assertTrue(host.server.tickets().isEmpty());

        // After leaving and reopening the form, it still holds the last text typed, even though
        // nothing was sent.
        host.current().onBackPressed();
        host.idle();
        contactSupport(host);
        assertEquals("user@example.com", input(R.id.emailEditText).getText().toString());
        assertEquals("Too short", input(R.id.messageEditText).getText().toString());
    }

    /** 547 marks the e-mail; any other failure shows a toast; both give the text back. */
    @Test
    public void serverRefusalsGiveTheFormBack() {
        // The server answers this address with 547, which the form shows as an invalid e-mail;
        // runUntil waits for that reply.
        submit("user@denied.test", "The connection drops every hour.");
        assertTrue(host.runUntil(10000, () -> error(R.id.emailTextInputLayout) != null));
        assertEquals(host.app.getString(R.string.email_is_not_valid), error(R.id.emailTextInputLayout));
        assertEquals("user@denied.test", input(R.id.emailEditText).getText().toString());

        // With the server stopped the request fails on the network, which takes the other path: a
        // toast instead of a field error.
        host.server.stop();
        submit("user@example.com", "The connection drops every hour.");
        // pass keeps moving the clock until the message field holds text again, which marks that
        // the form was given back.
        assertTrue(pass(host, () -> input(R.id.messageEditText).length() > 0));
        assertEquals(host.app.getString(R.string.data_load_error_check_network), ShadowToast.getTextOfLatestToast());
        assertEquals("user@example.com", input(R.id.emailEditText).getText().toString());
        assertEquals("The connection drops every hour.", input(R.id.messageEditText).getText().toString());
        assertTrue(host.current() instanceof TicketActivity);
    }
}
