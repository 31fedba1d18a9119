/*
 * Tests the help screen from start to finish through Host. Each test starts the app, opens Help
 * from the drawer and drives its views. The host's server supplies the FAQ list, the answers and
 * whether support is online. The host field is assigned inside each test, and tearDown closes
 * whatever host that test created.
 */
package sim.hidevpn.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static sim.hidevpn.help.HelpScreens.*;

import android.app.Activity;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sim.hidevpn.R;
import sim.hidevpn.help.ui.ChatActivity;
import sim.hidevpn.help.ui.FaqAnswerActivity;
import sim.hidevpn.start.Host;

/** The help screen: the FAQ list from the stand-in server, its answers, and the way to support. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    /**
     * Assigned on each test's first line; closing it in tearDown gives the next test a fresh app
     * and server.
     */
    private Host host;

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void faqListOpensAnswer() throws Exception {
        host = startApp();
        openHelp(host);
        Activity main = host.current();
        // Host.texts collects every text shown under the list, so this checks that the question
        // came from the server, not just that the list is visible.
        assertTrue(Host.texts(main.findViewById(R.id.recyclerView)).contains("Why are some countries locked?"));

        // Tapping the question opens the answer as a new activity, which is why host.current() is
        // checked next.
        host.click(main.findViewById(R.id.recyclerView), "Why are some countries locked?");
        assertTrue(host.current() instanceof FaqAnswerActivity);
        assertEquals("Some countries are open only while your account has paid time.",
                ((android.widget.TextView) host.current().findViewById(R.id.answerTextView)).getText().toString());
    }

    /** An unreachable server shows the failure; the refresh button loads the list once it answers. */
    @Test
    public void failedFaqListRetries() throws Exception {
        host = startApp();
        // The port is kept so the server can come back on the address the app already uses; on
        // another port the refresh would still fail.
        int port = host.server.getPort();
        host.server.stop();
        // openHelp accepts either layout, so with the server down it returns once the failure
        // layout shows.
        openHelp(host);
        Activity main = host.current();
        assertTrue(shown(main, R.id.loadFailedLayout));
        assertFalse(shown(main, R.id.contentLayout));

        host.server.start(port);
        main.findViewById(R.id.refreshButton).performClick();
        // pass moves the clock in 5 s steps, giving the refresh request time to finish.
        assertTrue(pass(host, () -> shown(main, R.id.contentLayout)));
        assertTrue(Host.texts(main.findViewById(R.id.recyclerView)).contains("How do I connect?"));
    }

    /** "Answer not found" enables Support, which opens the chat while support is online. */
    @Test
    public void supportOpensChatWhenOnline() throws Exception {
        host = startApp();
        // Support is set online before Help opens, so Support leads to the chat rather than the
        // ticket form.
        host.server.setOnline(true);
        openHelp(host);
        View support = host.current().findViewById(R.id.supportButton);
        // Support stays disabled until the "answer not found" box is ticked.
        assertFalse(support.isEnabled());
        host.current().findViewById(R.id.answerNotFoundCheckBox).performClick();
        assertTrue(support.isEnabled());
        support.performClick();
        host.idle();
        assertTrue(host.current() instanceof ChatActivity);
    }
}
