/*
 * End-to-end Robolectric tests of connecting and disconnecting from the main screen against the
 * stub ApiServer, the VPN builder shadow and OpenVPN. The class extends ConnectionTestBase and
 * drives the app with its start, connect, tap, until, is, logged, notification and
 * connectorStopped helpers. Some tests register the test object on the EventBus, so the two
 * @Subscribe handlers fill the subtitles and states lists that the assertions then read. The tests
 * cover the connect sequence and the tunnel it builds, an ad before connecting, the anti-DPI
 * static key, refused and not-yet-valid certificates, availability states and their notifications,
 * network loss, reconnect and auto-connect, refused consent, a tunnel failure, the exit IP and
 * forwarding dialogs, and the country-change warning.
 */
package sim.hidevpn.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.widget.CheckBox;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import okhttp3.OkHttpClient;

import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import sim.hidevpn.App;
import sim.hidevpn.R;
import sim.hidevpn.auth.Accounts;
import sim.hidevpn.connection.ConnectionManager.ConnectionStatus;
import sim.hidevpn.connection.openvpn.OpenVpnService;
import sim.hidevpn.connection.ui.CountrySelectFragment;
import sim.hidevpn.connection.ui.TunErrorActivity;
import sim.hidevpn.connection.ui.VpnServicePrepareActivity;
import sim.hidevpn.payment.ui.AdMobActivity;
import sim.hidevpn.settings.Settings;
import sim.hidevpn.start.Host;
import sim.hidevpn.utils.EventBusHelper;
import sim.hidevpn.utils.IoUtils;
import stubs.server.ApiServer;
import stubs.shadows.ShadowVpnServiceBuilder;

/** Connect and disconnect from the main screen, end to end against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest extends ConnectionTestBase {
    /**
     * State texts in first-seen order without repeats; EventBus calls the handler on the posting
     * thread, so each access is synchronized.
     */
    private final List<String> subtitles = new ArrayList<>();
    /**
     * Every availability state posted after registration, repeats kept, so the test can look for
     * NO_CERT anywhere in the sequence.
     */
    private final List<ConnectionManager.AvailabilityState> states = new ArrayList<>();

    @Subscribe
    public void onEvent(ConnectionManager.StateEvent e) {
        synchronized (subtitles) {
            // Null texts are skipped and a repeated text is kept once, so the list matches the
            // expected sequence even when a state is posted several times.
            if (e.text != null && !subtitles.contains(e.text)) {
                subtitles.add(e.text);
            }
        }
    }

    @Test
    public void connectsAndDisconnects() {
        start();
        // Registering after start limits the collected texts to those of this connect.
        EventBusHelper.register(this);
        connect();
        // the system asked the user for consent through VpnServicePrepareActivity
        assertTrue(screens.contains(VpnServicePrepareActivity.class));
        // The texts must arrive in exactly this order, from connecting through the OpenVPN steps
        // to connected.
        assertEquals(Arrays.asList(main.getString(R.string.connecting), main.getString(R.string.state_wait),
                main.getString(R.string.state_auth), main.getString(R.string.state_get_config),
                main.getString(R.string.state_assign_ip), main.getString(R.string.state_add_routes),
                main.getString(R.string.connected)), subtitles);
        assertEquals(main.getString(R.string.disconnect), text(R.id.connectButton));
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        assertEquals(main.getString(R.string.connected), toolbar.getSubtitle());
        assertEquals(main.getResources().getColor(R.color.green), ((ColorDrawable) toolbar.getBackground()).getColor());
        assertEquals("Germany Frankfurt-1 127.0.0.2", notification(1943));
        // the tunnel took what the server pushed
        ShadowVpnServiceBuilder tun = ShadowVpnServiceBuilder.getLastEstablished();
        assertTrue(tun.getAddresses().get(0), tun.getAddresses().get(0).matches("10\\.8\\.0\\.\\d+/24"));
        assertEquals(Arrays.asList("0.0.0.0/0"), tun.getRoutes());
        assertTrue(tun.getDnsServers().contains("10.8.0.1"));
        // OpenVPN keeps its replay protection
        assertFalse(IoUtils.readFile(OpenVpnConnection.getConfigPath(host.app)).contains("no-replay"));
        // the location is now the server's
        assertTrue(until(() -> text(R.id.locationCountryTextView).equals("Germany, Frankfurt")));
        assertEquals("IP: 127.0.0.2", text(R.id.ipTextView));
        assertEquals("127.0.0.2", host.server.sessionAddress(account));

        tap(R.string.disconnect);
        assertTrue(is(ConnectionStatus.DISCONNECTED));
        assertEquals(main.getString(R.string.connect), text(R.id.connectButton));
        assertNull(toolbar.getSubtitle());
        // After disconnect the server drops the session and the location returns to Finland,
        // Helsinki, shown before connecting.
        assertTrue(until(() -> host.server.sessionAddress(account) == null
                && text(R.id.locationCountryTextView).equals("Finland, Helsinki")));
        // A single OpenVPN start for the whole test shows the connect needed no retry.
        assertEquals(1, logged("OpenVPN process starting"));
    }

    @Test
    public void adIsShownThenTheConnectionGoesOn() {
        host.server.setAds(true);
        start();
        tap(R.string.connect);
        assertTrue(until(() -> host.current() instanceof AdMobActivity));
        // While the ad is shown the connection stays CONNECTING; closing the ad lets it go on to
        // CONNECTED.
        assertEquals(ConnectionStatus.CONNECTING, App.getConnection().getStatus());
        host.current().findViewById(R.id.closeButton).performClick();
        assertTrue(until(() -> App.getConnection().getStatus() == ConnectionStatus.CONNECTED));
    }

    @Test
    public void antiDpiCancelledThenConnectedWithTheStaticKey() {
        // The anti-DPI setting is stored before start, so the first connect takes the static-key
        // path.
        Settings.putBoolean("sim.hidevpn.use_antidpi", true);
        start();
        // OpenVpnService waits 2 s before it runs a static-key connection: the user cancels first
        tap(R.string.connect);
        // Cancel is tapped once the service exists, inside its 2 s wait, so no OpenVPN process
        // starts, as the zero count confirms.
        assertTrue(host.runUntil(20000, () -> host.service(OpenVpnService.class) != null));
        tap(R.string.cancel);
        assertTrue(is(ConnectionStatus.DISCONNECTED));
        assertEquals(0, logged("OpenVPN process starting"));
        connect();
        // the server knew the key it gave out with OPENVPN_CONFIG; the config's ifconfig pair is a /30
        assertEquals("127.0.0.2", host.server.sessionAddress(account));
        // A /30 holds four addresses, enough for the point-to-point ifconfig pair of the
        // static-key config.
        assertTrue(ShadowVpnServiceBuilder.getLastEstablished().getAddresses().get(0).matches("10\\.9\\.\\d+\\.\\d+/30"));
    }

    /** No request of the app is out or its answer waiting, so no certificate is on its way. */
    private static boolean requestsDone() {
        // The OkHttpClient sits two private fields deep, so reflection reaches its dispatcher;
        // zero running calls covers requests in flight and an idle main looper covers answers not
        // yet handled.
        Object http = ReflectionHelpers.getField(App.getApiClient(), "client");
        return ReflectionHelpers.<OkHttpClient>getField(http, "client").dispatcher().runningCallsCount() == 0
                && Shadows.shadowOf(Looper.getMainLooper()).isIdle();
    }

    @Test
    public void refusedCertificateEndsAfterTheRetries() throws Exception {
        start();
        // Waiting first keeps a certificate download from replacing the corrupted files
        // afterwards.
        assertTrue(until(ConnectTest::requestsDone));
        // Every .p12 file in the cache is overwritten with text that is no certificate, so TLS key
        // negotiation fails on each attempt.
        for (File f : host.app.getCacheDir().listFiles()) {
            if (f.getName().endsWith(".p12")) {
                try (FileOutputStream out = new FileOutputStream(f)) {
                    out.write("not issued by the server".getBytes());
                }
            }
        }
        tap(R.string.connect);
        assertTrue(until(() -> connectorStopped() && logged("TLS key negotiation failed") > 0));
        assertTrue(is(ConnectionStatus.DISCONNECTED));
        // The count of starts is taken once the connector has stopped; ten more seconds of clock
        // must add none, showing the retries have ended.
        int attempts = logged("OpenVPN process starting");
        host.passTime(10000);
        assertEquals(attempts, logged("OpenVPN process starting"));
        assertEquals(ConnectionStatus.DISCONNECTED, App.getConnection().getStatus());
    }

    @Test
    public void certificateNotYetValidWarnsAndStopsAfterThreeAttempts() {
        // The certificate's validity begins one day ahead (86400000 ms), so it is not yet valid
        // when the app connects.
        host.server.setCertificateStart(new Date(System.currentTimeMillis() + 86400000L));
        start();
        tap(R.string.connect);
        assertTrue(until(this::connectorStopped));
        assertTrue(is(ConnectionStatus.DISCONNECTED));
        assertEquals(main.getString(R.string.certificate_is_not_valid), ShadowToast.getTextOfLatestToast());
        // The toast names the invalid certificate, and the process was started exactly three times
        // before the connector stopped.
        assertEquals(3, logged("OpenVPN process starting"));
    }

    @Subscribe
    public void onEvent(ConnectionManager.AvailabilityEvent e) {
        synchronized (states) {
            states.add(e.state);
        }
    }

    @Test
    public void availabilityAndTheConnectorsNotifications() throws Exception {
        start();
        assertEquals(ConnectionManager.AvailabilityState.AVAILABLE, App.getConnection().getAvailability());
        // A network type of -1, ConnectivityManager.TYPE_NONE, leaves the device offline, so the
        // widget tap ends in the no-internet notification.
        host.setNetwork(-1);
        ConnectorService.getWidgetTapIntent(host.app).send();
        assertTrue(until(() -> main.getString(R.string.no_internet).equals(notification(1919))));
        host.setNetwork(android.net.ConnectivityManager.TYPE_WIFI);
        // a certificate a week old and no time left: the certificate is reported first, then renewed
        assertTrue(until(ConnectTest::requestsDone));
        EventBusHelper.register(this);
        for (File f : host.app.getCacheDir().listFiles()) {
            // Each cache file is dated eight days back (8 × 86400000 ms), making the stored
            // certificate older than a week.
            f.setLastModified(System.currentTimeMillis() - 8 * 86400000L);
        }
        // The account's time is set to 0 on the server, so once the certificate is renewed
        // availability falls to NO_TIME.
        host.server.setTime(account, 0);
        main.findViewById(R.id.timeTextView).performClick(); // the user asks for the time again
        // indexOf finds NO_CERT anywhere among the collected states, not only as the latest one.
        assertTrue(until(() -> states.indexOf(ConnectionManager.AvailabilityState.NO_CERT) >= 0));
        App.getConnection().loadServers(); // as the country list's pull to refresh does
        assertTrue(until(() -> App.getConnection().getAvailability() == ConnectionManager.AvailabilityState.NO_TIME));
        // With no time left the connect button is disabled and a widget tap gives the no-time
        // notification instead of connecting.
        assertFalse(main.findViewById(R.id.connectButton).isEnabled());
        ConnectorService.getWidgetTapIntent(host.app).send();
        assertTrue(until(() -> main.getString(R.string.cannot_connect_time).equals(notification(1919))));
        assertTrue(until(this::connectorStopped));
    }

    @Test
    public void noCountryToConnectTo() throws Exception {
        // a server whose countries all need paid time
        File data = Files.createTempDirectory("data").toFile();
        for (File f : new File("stubs/server/data").listFiles()) {
            String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            Files.write(new File(data, f.getName()).toPath(),
                    text.replaceAll("(?m)^(country .*) no$", "$1 yes").getBytes(StandardCharsets.UTF_8));
        }
        // The host made before the test is closed, and a new one is built around the rewritten
        // server.
        host.close();
        ApiServer server = new ApiServer(data);
        server.start(0);
        host = new Host(server);
        host.addEndpoint(server.getUrl());
        main = Accounts.start(host);
        // With every country needing paid time, availability settles on NO_COUNTRIES.
        assertTrue(until(() -> App.getConnection().getAvailability() == ConnectionManager.AvailabilityState.NO_COUNTRIES));
        ConnectorService.getWidgetTapIntent(host.app).send();
        assertTrue(until(() -> main.getString(R.string.cannot_connect_country).equals(notification(1919))));
    }

    @Test
    public void networkChangesReconnectAndAutoConnect() throws Exception {
        start();
        connect();
        // the network goes away, and the server with it
        int port = host.server.getPort();
        host.setNetwork(-1);
        host.server.stop();
        // Losing network and server together drops the connection and stops the connector, leaving
        // the no-internet notification.
        assertTrue(host.runUntil(20000, () -> App.getConnection().getStatus() == ConnectionStatus.DISCONNECTED));
        assertTrue(host.runUntil(20000, this::connectorStopped));
        assertEquals(main.getString(R.string.no_internet), notification(1919));
        host.server.start(port);
        // When a mobile network returns with the server, the app reconnects without a tap.
        host.setNetwork(android.net.ConnectivityManager.TYPE_MOBILE);
        assertTrue(until(() -> App.getConnection().getStatus() == ConnectionStatus.CONNECTED));
        // A widget tap while connected disconnects.
        ConnectorService.getWidgetTapIntent(host.app).send();
        assertTrue(is(ConnectionStatus.DISCONNECTED));
        // auto-connect when a network connects
        Settings.putString("sim.hidevpn.auto_connect", "1");
        host.setNetwork(-1);
        host.idle();
        host.setNetwork(android.net.ConnectivityManager.TYPE_WIFI);
        assertTrue(until(() -> App.getConnection().getStatus() == ConnectionStatus.CONNECTED));
    }

    @Test
    public void refusedConsentCancels() {
        // With consent refused, the prepare screen is shown but the status stays DISCONNECTED and
        // no OpenVPN process starts.
        host.allowVpn = false;
        start();
        tap(R.string.connect);
        assertTrue(until(() -> screens.contains(VpnServicePrepareActivity.class)));
        assertTrue(is(ConnectionStatus.DISCONNECTED));
        assertTrue(until(this::connectorStopped));
        assertEquals(0, logged("OpenVPN process starting"));
    }

    @Test
    public void tunFailureShowsTunErrorActivity() {
        // The builder shadow fails with this message, which the error screen shows as an
        // IllegalStateException.
        ShadowVpnServiceBuilder.setTunError("Cannot create interface");
        start();
        tap(R.string.connect);
        assertTrue(until(() -> host.current() instanceof TunErrorActivity));
        assertTrue(Host.texts(host.current().getWindow().getDecorView())
                .contains("java.lang.IllegalStateException: Cannot create interface"));
        assertTrue(is(ConnectionStatus.DISCONNECTED));
        host.current().findViewById(R.id.buttonInstallTun).performClick();
        // The install button starts an ACTION_VIEW intent, recorded by the shadow application
        // instead of launched.
        assertEquals(android.content.Intent.ACTION_VIEW, Shadows.shadowOf(host.app).getNextStartedActivity().getAction());
    }

    @Test
    public void exitIpChooserAndForwardingList() {
        start();
        // Settings are reloaded and must be loaded before a rule is added; the rule's out port is
        // 8080 and the in port comes from the server.
        App.getSettings().reload(true);
        assertTrue(until(() -> App.getSettings().getSettings().isLoaded()));
        App.getSettings().addRule("8080");
        assertTrue(until(() -> !host.server.forwardingsOf(account).isEmpty()));
        connect();
        assertTrue(until(() -> main.findViewById(R.id.selectIpButton).isShown()
                && main.findViewById(R.id.forwardingButton).isShown()));
        main.findViewById(R.id.forwardingButton).performClick();
        // The in port is read back from the server, since only the out port was chosen.
        String in = host.server.forwardingsOf(account).keySet().iterator().next();
        assertEquals(Arrays.asList("ip: 127.0.0.2, in: " + in + ", out: 8080"), items(dialog().getListView()));
        main.findViewById(R.id.selectIpButton).performClick();
        ListView ips = dialog().getListView();
        assertEquals(Arrays.asList("127.0.0.2", "127.0.0.3"), items(ips));
        assertEquals(0, ips.getCheckedItemPosition());
        ips.performItemClick(null, 1, 1);
        assertTrue(until(() -> text(R.id.ipTextView).equals("IP: 127.0.0.3")));
        assertEquals("127.0.0.3", host.server.sessionAddress(account));
    }

    @Test
    public void countryChangeWarning() {
        start();
        connect();
        main.findViewById(R.id.selectedCountryLayout).performClick();
        AlertDialog warning = dialog();
        assertTrue(Host.texts(warning.getWindow().getDecorView()).contains(main.getString(R.string.change_country_warning)));
        ((CheckBox) warning.findViewById(R.id.checkBoxDoNotShowAgain)).setChecked(true);
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle();
        // Confirming the warning puts the country list into the content placeholder.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.contentPlaceholder) instanceof CountrySelectFragment);
        assertFalse(Settings.getBoolean("sim.hidevpn.is_able_to_show_country_change_dialog", true));
    }
}
