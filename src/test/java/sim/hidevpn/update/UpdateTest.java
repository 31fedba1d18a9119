/*
 * Checks update handling against a version published on host.server. A start-up check runs only
 * with autoupdate on, and the update dialog offers the store, a direct download and skipping the
 * version. A manual check from settings reports that the latest version is installed or that it
 * could not check. The dialog buttons' intents are read directly, so the host never launches them.
 */
package sim.hidevpn.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static sim.hidevpn.settings.SettingsTest.preference;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import sim.hidevpn.App;
import sim.hidevpn.R;
import sim.hidevpn.main.ui.MainActivity;
import sim.hidevpn.settings.ui.SettingsActivity;
import sim.hidevpn.start.Host;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private Host host;

    @Before
    public void start() throws Exception {
        host = Host.start();
    }

    @After
    public void close() {
        host.close();
    }

    private Activity openSettings() {
        return host.launch(new Intent(host.app, SettingsActivity.class));
    }

    /**
     * Resets toasts first, so the checks that follow see only what this check shows.
     */
    private void checkNow(Activity settings) {
        ShadowToast.reset();
        preference(settings, "check_for_updates").performClick();
    }

    private boolean toast(Activity screen, int text) {
        return host.runUntil(20000, () -> {
            host.passTime(1000);
            return screen.getString(text).equals(ShadowToast.getTextOfLatestToast());
        });
    }

    /** The update dialog once it shows (within 10 s), else null. */
    private Dialog updateDialog() {
        host.runUntil(10000, () -> {
            host.passTime(500);
            return ShadowDialog.getLatestDialog().isShowing();
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog.isShowing() && dialog.findViewById(R.id.changelogTextView) != null ? dialog : null;
    }

    /** Taps the dialog's button: the activity it starts, before the host runs it. */
    private Intent click(Dialog dialog, int button) {
        dialog.findViewById(button).performClick();
        return Shadows.shadowOf(host.app).getNextStartedActivity();
    }

    @Test
    public void startChecksOnlyWhenAutoupdateIsOn() {
        host.server.publishVersion(88, "1.88", "<ul><li>Faster connects</li></ul>");
        Activity settings = openSettings();
        // This first click switches autoupdate off, since the start that follows neither shows a
        // dialog nor records an update. The second click turns it back on.
        preference(settings, "autoupdate").performClick();
        host.finish(settings);
        assertTrue(host.startApp());
        assertEquals(null, updateDialog());
        assertEquals(null, App.getUpdates().getUpdate());

        settings = openSettings();
        preference(settings, "autoupdate").performClick();
        host.finish(settings);
        host.launch(new Intent(host.app, MainActivity.class));
        String texts = Host.texts(updateDialog().getWindow().getDecorView()).toString();
        assertTrue(texts, texts.contains("Version 1.88 is available") && texts.contains("Faster connects"));
    }

    @Test
    public void dialogOffersStoreDownloadAndSkip() {
        host.server.publishVersion(88, "1.88", "Faster connects.");
        Activity settings = openSettings();
        checkNow(settings);
        Dialog dialog = updateDialog();
        // The store button's intent goes to the app's store page, and the dialog closes.
        assertEquals("market://details?id=sim.hidevpn", click(dialog, R.id.updateWithGoogleButton).getDataString());
        assertFalse(dialog.isShowing());

        checkNow(settings);
        dialog = updateDialog();
        // The download link is the server URL plus /download/1.88.apk, built from the published
        // version name.
        assertEquals(host.server.getUrl() + "/download/1.88.apk", click(dialog, R.id.manualUpdateButton).getDataString());
        assertFalse(dialog.isShowing());

        checkNow(settings);
        dialog = updateDialog();
        // Skipping closes the dialog. After a restart, no dialog shows, yet getUpdate still holds
        // version code 88, so the update stays known but is not offered again.
        click(dialog, R.id.skipThisVersionButton);
        assertFalse(dialog.isShowing());
        host.finish(settings);
        assertTrue(host.startApp());
        assertEquals(null, updateDialog());
        assertEquals(88, App.getUpdates().getUpdate().versionCode);
    }

    @Test
    public void manualCheckTellsLatestOrFailure() throws Exception {
        Activity settings = openSettings();
        checkNow(settings);
        // The checking toast shows at once. With no version published, the answer then is the
        // latest-version toast, and with the server stopped it is the failure toast.
        assertEquals(settings.getString(R.string.checking_for_updates), ShadowToast.getTextOfLatestToast());
        assertTrue(toast(settings, R.string.latest_version_is_istalled));

        host.server.stop();
        checkNow(settings);
        assertTrue(toast(settings, R.string.unable_to_check_for_updates));
    }
}
