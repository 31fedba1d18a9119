/*
 * Robolectric tests of what the app does when the stub server refuses its token: a banned account,
 * an expired user token, and a refresh that gets no answer. Each test reaches the main screen
 * through a Host and Accounts, signs in a user first registered through the server's API, then
 * changes the server's state and drives the app until the expected screen is current. The host
 * field is set either by start or directly in the test, and tearDown closes it after each test.
 */
package sim.hidevpn.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import sim.hidevpn.App;
import sim.hidevpn.R;
import sim.hidevpn.auth.ui.BannedActivity;
import sim.hidevpn.auth.ui.LoginActivity;
import sim.hidevpn.auth.ui.RegisterUnavailableActivity;
import sim.hidevpn.main.ui.MainActivity;
import sim.hidevpn.start.Host;
import sim.hidevpn.ui.StarterActivity;
import stubs.server.ApiServer;

/** What the app does when the server refuses its token request: 534, 543, no answer. */
@RunWith(RobolectricTestRunner.class)
public class TokenRulesTest {
    private Host host;
    private MainActivity main;

    @After
    public void tearDown() {
        host.close();
    }

    private void start() throws Exception {
        host = Host.start();
        main = Accounts.start(host);
    }

    /**
     * The user exists on the server before the sign-in form is filled, so sign-in succeeds with
     * the same password.
     */
    private void signInUser(String email) throws Exception {
        Accounts.registerElsewhere(host, email, "secret1");
        Accounts.signIn(host, email, "secret1");
    }

    /** The main screen's +1 hour: a private request with the current token. */
    private void addHour() {
        // Waits for the button to show before clicking, so the private request goes out only once
        // the main screen is ready.
        assertTrue(host.runUntil(20000, () -> main.findViewById(R.id.addHourButton).isShown()));
        main.findViewById(R.id.addHourButton).performClick();
    }

    @Test
    public void bannedUserGetsBannedScreenWithMailLink() throws Exception {
        start();
        signInUser("ivy@mail.test");
        // The ban comes after sign-in, so the next private request, the +1 hour, is the one the
        // server refuses.
        host.server.ban(host.server.accountOfUser("ivy@mail.test"));
        addHour();
        assertTrue(host.runUntil(20000, () -> host.current() instanceof BannedActivity));
        host.current().findViewById(R.id.supportButton).performClick();
        // The shadow application records the started intent instead of launching it, so its action
        // and mailto data can be read.
        Intent mail = Shadows.shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertTrue(mail.getDataString(), mail.getDataString().startsWith("mailto:")
                && mail.getDataString().contains("ivy@mail.test"));
    }

    /** An expired token of a device account is renewed (TokenRenewalTest); a user's asks for sign-in. */
    @Test
    public void expiredTokenOfUserOpensSignIn() throws Exception {
        start();
        signInUser("jon@mail.test");
        // Only the server side expires the token; the app still holds it, so the refusal arrives
        // with the next request.
        host.server.expireToken(App.getAuth().getToken());
        addHour();
        assertTrue(host.runUntil(20000, () -> host.current() instanceof LoginActivity));
        // The username stays stored after the refusal, so sign-in is asked for the same user.
        assertEquals("jon@mail.test", App.getAuth().getUsername());
    }

    @Test
    public void failedTokenRefreshOpensRegisterUnavailable() throws Exception {
        // a server whose tokens live 62 s: the app takes them as ended after 2 s
        Path data = Files.createTempDirectory("server-data");
        // Each data file of the stub server is copied to the temporary directory with every
        // token.ttl value rewritten to 62; other text is unchanged.
        for (File f : new File("stubs/server/data").listFiles()) {
            String text = new String(Files.readAllBytes(f.toPath()), "UTF-8");
            Files.write(data.resolve(f.getName()), text.replaceAll("token.ttl=\\d+", "token.ttl=62").getBytes("UTF-8"));
        }
        ApiServer server = new ApiServer(data.toFile());
        server.start(0);
        host = new Host(server);
        host.addEndpoint(server.getUrl());
        // Launched with ACTION_MAIN, as the launcher would, so the app's start path runs against
        // the rewritten server.
        host.launch(new Intent(Intent.ACTION_MAIN, null, host.app, StarterActivity.class));
        assertTrue(host.runUntil(20000, () -> host.current() instanceof MainActivity));
        signInUser("lea@mail.test");
        // A 62 s token counts as ended after about 2 s, so 5 s is enough for the app to see it as
        // invalid.
        assertTrue(host.runUntil(5000, () -> !App.getAuth().hasValidToken()));

        // With the server stopped, the refresh of the ended token gets no answer; relaunching the
        // starter then runs that refresh.
        server.stop();
        host.launch(new Intent(Intent.ACTION_MAIN, null, host.app, StarterActivity.class));
        // later advances the clock one second per check, so the app's resend of held requests
        // after 5 s is covered.
        assertTrue(Accounts.later(host, () -> host.current() instanceof RegisterUnavailableActivity));
        RegisterUnavailableActivity unavailable = (RegisterUnavailableActivity) host.current();
        assertEquals("lea@mail.test", App.getAuth().getUsername());
        unavailable.findViewById(R.id.okButton).performClick();
        assertTrue(unavailable.isFinishing());
    }
}
