/*
 * Shared base for the Robolectric connection tests. Each test gets a fresh Host before it runs,
 * and the host's onScreen hook records every screen it reports; the host is closed afterwards.
 * start() must run before any helper that reads main or account, since it sets both. The waiting
 * helpers move the host's clock on in 100 ms steps and poll a condition, so callers assert on the
 * boolean they return instead of sleeping.
 */
package sim.hidevpn.connection;

import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import sim.hidevpn.App;
import sim.hidevpn.R;
import sim.hidevpn.auth.Accounts;
import sim.hidevpn.connection.ConnectionManager.ConnectionStatus;
import sim.hidevpn.connection.log.Log;
import sim.hidevpn.main.ui.MainActivity;
import sim.hidevpn.start.Host;
import stubs.shadows.ShadowVpnServiceBuilder;

/** What the connection tests share: the stand-ins, the main screen, its Connect button. */
public abstract class ConnectionTestBase {
    protected Host host;
    protected MainActivity main;
    protected String account;
    /**
     * Filled by the host's onScreen hook with the class of each activity shown, in the order
     * shown, repeats included.
     */
    protected final List<Class<?>> screens = new ArrayList<>();

    @Before
    public void setUpHost() throws Exception {
        host = Host.start();
        host.onScreen = a -> screens.add(a.getClass());
    }

    @After
    public void tearDownHost() {
        // The tun error lives on the shadow builder, so it is cleared here to keep one test's
        // failure setup out of the next test.
        ShadowVpnServiceBuilder.setTunError(null);
        host.close();
    }

    /** The user opens the app and waits until Connect can be tapped. */
    protected void start() {
        main = Accounts.start(host);
        // The account is looked up on the host's server from the token the app holds after signing
        // in.
        account = host.server.accountOfToken(App.getAuth().getToken());
        assertTrue(until(() -> main.findViewById(R.id.connectButton).isEnabled()));
    }

    /** Waits while the device's clock runs on. */
    protected boolean until(BooleanSupplier condition) {
        // Hands host.runUntil a limit of 30000 and a step that first moves device time on by 100
        // and then checks. For example, a state reached 250 ms later is seen on the third step.
        return host.runUntil(30000, () -> {
            host.passTime(100);
            return condition.getAsBoolean();
        });
    }

    protected String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** The user taps the main screen's connect button, which shows the text. */
    protected void tap(int text) {
        host.click(main.findViewById(R.id.connectButton), main.getString(text));
    }

    protected boolean is(ConnectionStatus status) {
        return until(() -> App.getConnection().getStatus() == status);
    }

    protected void connect() {
        tap(R.string.connect);
        assertTrue(is(ConnectionStatus.CONNECTED));
    }

    /** ConnectorService was started and has stopped itself since. */
    protected boolean connectorStopped() {
        ConnectorService service = host.service(ConnectorService.class);
        // False when host.service finds no ConnectorService, so a test cannot pass just because
        // nothing was started.
        return service != null && Shadows.shadowOf(service).isStoppedBySelf();
    }

    /** How many lines of the connection log contain the text. */
    protected static int logged(String text) {
        int n = 0;
        for (Object e : Log.getEntries()) {
            // Counts entries, not occurrences: an entry that holds the text twice adds only one.
            n += e.toString().contains(text) ? 1 : 0;
        }
        return n;
    }

    protected static String notification(int id) {
        NotificationManager nm = (NotificationManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = Shadows.shadowOf(nm).getNotification(id);
        // Null when no notification with that id is posted; otherwise only its EXTRA_TEXT is
        // returned.
        return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    protected static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    protected static List<String> items(ListView list) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // String.valueOf turns each adapter item, a null one included, into its printed form.
            items.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        return items;
    }
}
