/*
 * Exercises the support chat end to end through the host. Each test signs in, puts the server
 * online, opens help and lands on ChatActivity. The tests then send messages, add operator
 * messages and commands on the server side, and poll with pass until the app has synced.
 * Notifications are read from id 1946.
 */
package sim.hidevpn.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static sim.hidevpn.help.HelpScreens.*;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.EditText;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import sim.hidevpn.R;
import sim.hidevpn.help.ui.ChatActivity;
import sim.hidevpn.main.ui.MainActivity;
import sim.hidevpn.start.Host;
import sim.hidevpn.utils.DeviceInfo;

/** The support chat against the stand-in server and its operator side. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    private Host host;
    private String account;

    @Before
    public void openChat() throws Exception {
        host = startApp();
        account = account(host);
        // The server is set online before help is opened, and the class check below expects the
        // chat to be the screen reached.
        host.server.setOnline(true);
        openHelp(host);
        contactSupport(host);
        assertTrue(host.current() instanceof ChatActivity);
    }

    @After
    public void tearDown() {
        host.close();
    }

    private void send(String text) {
        ((EditText) host.current().findViewById(R.id.messageEditText)).setText(text);
        host.current().findViewById(R.id.sendButton).performClick();
    }

    private boolean listShows(String text) {
        Activity chat = host.current();
        // False whenever another screen is current, so a check made after leaving the chat fails
        // rather than throws.
        return chat instanceof ChatActivity && Host.texts(chat.findViewById(R.id.recyclerView)).contains(text);
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        return Shadows.shadowOf(manager).getNotification(1946);
    }

    private static String text(Notification notification) {
        // String.valueOf gives "null" for a missing text instead of throwing.
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** Messages show at once and reach the server in order; the operator's come in by polling. */
    @Test
    public void messagesGoOutAndOperatorRepliesComeIn() {
        send("Hello there");
        send("Second message");
        host.idle();
        assertTrue(listShows("Hello there") && listShows("Second message"));
        // A send clears the input at once, before the server has the message.
        assertEquals("", ((EditText) host.current().findViewById(R.id.messageEditText)).getText().toString());
        // Waits up to 10000 on the host for both messages to be stored, then checks their order.
        assertTrue(host.runUntil(10000, () -> host.server.userMessages(account).size() == 2));
        assertEquals(Arrays.asList("Hello there", "Second message"), host.server.userMessages(account));

        host.server.addOperatorMessage(account, "Anna", "How can I help?");
        // The operator's message shows only after the app polls, which pass lets happen; the
        // sender's name is shown with it.
        assertTrue(pass(host, () -> listShows("How can I help?")));
        assertTrue(listShows("Anna"));
        // no notification while the chat is open
        assertNull(notification());
    }

    /** Commands that come with the messages are run and their results sent back. */
    @Test
    public void operatorCommandsAreAnswered() {
        host.server.addOperatorCommand(account, "device-info");
        host.server.addOperatorCommand(account, "log");
        // Both commands are queued before the wait, and the wait lasts until each has a result on
        // the server.
        assertTrue(pass(host, () -> host.server.commandResult(account, "log") != null
                && host.server.commandResult(account, "device-info") != null));
        // device-info answers with the same description DeviceInfo builds here; log answers with
        // log text that includes the Running on line.
        assertEquals(DeviceInfo.describe(), host.server.commandResult(account, "device-info"));
        assertTrue(host.server.commandResult(account, "log").contains("Running on"));
    }

    /** While the chat is closed, new messages raise one notification: the text, then a count; opening the chat clears it. */
    @Test
    public void closedChatNotifies() throws Exception {
        // Back leaves the chat for the main screen, so new messages are shown as a notification.
        host.current().onBackPressed();
        host.idle();
        assertTrue(host.current() instanceof MainActivity);

        host.server.addOperatorMessage(account, "Anna", "Are you still there?");
        assertTrue(pass(host, () -> notification() != null));
        assertEquals("Are you still there?", text(notification()));

        host.server.addOperatorMessage(account, "Anna", "Hello?");
        host.server.addOperatorMessage(account, "Anna", "Please answer");
        // Three messages have arrived since the chat closed, so the single notification now reads
        // the new-messages label followed by ": 3".
        assertTrue(pass(host, () -> text(notification()).endsWith(": 3")));
        assertEquals(host.app.getString(R.string.new_messages) + ": 3", text(notification()));

        // Sending the content intent opens the chat, which shows the latest message, and the
        // notification is gone.
        notification().contentIntent.send();
        host.idle();
        assertTrue(listShows("Please answer"));
        assertNull(notification());
    }

    /** A send that fails puts its text back in the input; the next send goes out; the draft stays. */
    @Test
    public void failedSendComesBackAndDraftIsKept() throws Exception {
        // The port is kept so the server can start again on the same port.
        int port = host.server.getPort();
        host.server.stop();
        send("Lost words");
        EditText input = host.current().findViewById(R.id.messageEditText);
        assertTrue(pass(host, () -> input.getText().toString().equals("Lost words")));
        assertEquals(host.app.getString(R.string.data_load_error_check_network), ShadowToast.getTextOfLatestToast());

        host.server.start(port);
        // The text put back in the input goes out with a plain tap on Send.
        host.current().findViewById(R.id.sendButton).performClick();
        assertTrue(pass(host, () -> host.server.userMessages(account).contains("Lost words")));

        // Text that was typed but never sent is still in the input after the chat is left and
        // opened again.
        input.setText("Half a thought");
        host.current().onBackPressed();
        host.idle();
        contactSupport(host);
        assertEquals("Half a thought", ((EditText) host.current().findViewById(R.id.messageEditText)).getText().toString());
    }
}
