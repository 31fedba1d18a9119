package sim.hidevpn.help;

import static org.junit.Assert.assertTrue;

import android.view.View;

import java.util.function.BooleanSupplier;

import sim.hidevpn.App;
import sim.hidevpn.R;
import sim.hidevpn.main.ui.MainActivity;
import sim.hidevpn.start.Host;

/** What the help tests share: the app started on the main screen, the help screen, and time. */
final class HelpScreens {

    private HelpScreens() {
    }

    /** The launcher starts the app; it signs in against the stand-in server and shows the main screen. */
    static Host startApp() throws Exception {
        Host host = Host.start();
        assertTrue(host.startApp());
        return host;
    }

    /** The drawer's Help item; waits for the FAQ list (or its failure). */
    static void openHelp(Host host) {
        MainActivity main = (MainActivity) host.current();
        main.selectItem(6);
        assertTrue(pass(host, () -> shown(main, R.id.contentLayout) || shown(main, R.id.loadFailedLayout)));
    }

    /** The user ticks "answer not found" and taps Support. */
    static void contactSupport(Host host) {
        host.current().findViewById(R.id.answerNotFoundCheckBox).performClick();
        host.current().findViewById(R.id.supportButton).performClick();
        host.idle();
    }

    static boolean shown(android.app.Activity activity, int id) {
        View view = activity.findViewById(id);
        return view != null && view.isShown();
    }

    /** The account the app is signed in to on the stand-in server. */
    static String account(Host host) {
        return host.server.accountOfToken(App.getAuth().getToken());
    }

    /** Lets the app's clock run in 5 s steps (its polling and retry interval) until the condition holds. */
    static boolean pass(Host host, BooleanSupplier condition) {
        for (int i = 0; i < 12; i++) {
            if (host.runUntil(1500, condition)) {
                return true;
            }
            host.passTime(5000);
        }
        return false;
    }
}
