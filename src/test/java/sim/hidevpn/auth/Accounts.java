package sim.hidevpn.auth;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.widget.EditText;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import sim.hidevpn.App;
import sim.hidevpn.R;
import sim.hidevpn.auth.ui.LoginActivity;
import sim.hidevpn.main.ui.MainActivity;
import sim.hidevpn.start.Host;

/** What the account tests share: the start, a user made on another device, the forms. */
public final class Accounts {
    private Accounts() {
    }

    /** The launcher starts the app; it ends on the main screen with a device account. */
    public static MainActivity start(Host host) {
        assertTrue(host.startApp());
        return (MainActivity) host.current();
    }

    /** Waits for the condition while the clock runs on (the app resends held requests after 5 s). */
    public static boolean later(Host host, BooleanSupplier condition) {
        return host.runUntil(20000, () -> {
            host.passTime(1000);
            return condition.getAsBoolean();
        });
    }

    /** Someone registers the user on another device, through the server's API. */
    public static void registerElsewhere(Host host, String email, String password) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(host.server.getUrl() + "/v2/refresh-token").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("device=elsewhere&username=" + URLEncoder.encode(email, "UTF-8") + "&password="
                    + URLEncoder.encode(password, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        assertTrue(c.getResponseCode() == 200);
    }

    /** Types into the form's fields (a null password: the form has none) and presses the button. */
    public static void fill(Activity form, String email, String password, int button) {
        ((EditText) form.findViewById(R.id.emailEditText)).setText(email);
        if (password != null) {
            ((EditText) form.findViewById(R.id.passwordEditText)).setText(password);
        }
        form.findViewById(button).performClick();
    }

    /** Fills the form and waits for the error the field shows. */
    public static String refusal(Host host, Activity form, String email, String password, int button, int field) {
        fill(form, email, password, button);
        host.runUntil(20000, () -> error(form, field) != null);
        return error(form, field);
    }

    /** The error a field of the form shows, or null. */
    public static String error(Activity form, int field) {
        CharSequence error = ((TextInputLayout) form.findViewById(field)).getError();
        return error == null ? null : error.toString();
    }

    /**
     * Opens the sign-in screen and signs the user in on this device; returns once the main screen
     * shows the time it asked for with the new token.
     */
    public static void signIn(Host host, String email, String password) {
        LoginActivity login = (LoginActivity) host.launch(new Intent(host.app, LoginActivity.class));
        fill(login, email, password, R.id.loginButton);
        assertTrue(host.runUntil(20000, () -> login.isDestroyed() && email.equals(App.getAuth().getUsername()) && host.timeShown()));
    }
}
