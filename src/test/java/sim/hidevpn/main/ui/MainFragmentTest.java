/*
 * Tests the main fragment's panels: remaining time and bonus hours, the time-out state with its
 * purchase and earn-hours buttons, the current location and IP, and the chosen country with its
 * flag. setUp starts the app and keeps MainActivity and the signed-in account. Tests change that
 * account on the host's server, then click the time display so the app reloads it, and wait with
 * runUntil. main is kept from setUp, so the helpers that read through it assume the activity is
 * not replaced.
 */
package sim.hidevpn.main.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sim.hidevpn.App;
import sim.hidevpn.R;
import sim.hidevpn.connection.ui.CountrySelectFragment;
import sim.hidevpn.payment.ui.AdvertiserFragment;
import sim.hidevpn.payment.ui.PaymentMethodFragment;
import sim.hidevpn.start.Host;

@RunWith(RobolectricTestRunner.class)
public class MainFragmentTest {

    private Host host;
    private MainActivity main;
    private String account;

    @Before
    public void setUp() throws Exception {
        host = Host.start();
        assertTrue(host.startApp());
        main = (MainActivity) host.current();
        // The name the server knows this token by; it is needed to change that account's time and
        // bonus hours.
        account = host.server.accountOfToken(App.getAuth().getToken());
    }

    @After
    public void tearDown() {
        host.close();
    }

    private boolean visible(int id) {
        View view = host.current().findViewById(id);
        // Besides being shown, the view must contain text, so waiting on it also waits for the
        // loaded value.
        return view != null && view.isShown() && !Host.texts(view).isEmpty();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * Parses "hh:mm:ss" into seconds, e.g. "00:59:30" gives 0*3600 + 59*60 + 30 = 3570; other
     * formats such as "2 days" throw.
     */
    private static int seconds(String hhmmss) {
        String[] parts = hhmmss.split(":");
        return Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60 + Integer.parseInt(parts[2]);
    }

    private void click(int id) {
        main.findViewById(id).performClick();
        // idle runs the queued work so that the click's effects are in place before the next
        // check.
        host.idle();
    }

    private Object content() {
        return main.getSupportFragmentManager().findFragmentById(R.id.contentPlaceholder);
    }

    @Test
    public void countdownAndAddedBonusHour() {
        assertEquals(main.getString(R.string.time), text(R.id.timeHeaderTextView));
        int start = seconds(text(R.id.timeTextView));
        // A fresh account starts with at most an hour, read here as between 3000 and 3600 seconds.
        assertTrue(start > 3000 && start <= 3600);
        // One second of app clock lowers the countdown by exactly one.
        host.passTime(1000);
        assertEquals(start - 1, seconds(text(R.id.timeTextView)));
        assertFalse(main.findViewById(R.id.purchaseButton).isShown());
        assertEquals("+1/3", text(R.id.addHourButton));

        click(R.id.addHourButton);
        // The added hour must push the time past 3600 + 3000 = 6600 seconds.
        assertTrue(host.runUntil(10000, () -> visible(R.id.timeTextView) && seconds(text(R.id.timeTextView)) > 3600 + 3000));
        assertEquals("+1/2", text(R.id.addHourButton));
        // After one use the label changes from "+1/3" to "+1/2", and the server's bonus-hour count
        // for the account reads 2.
        assertEquals(2, host.server.bonusHours(account));

        // Two days of paid time is 2 * 86400 = 172,800 s. After the reload the time reads in days
        // and the bonus row is hidden.
        host.server.addPaidTime(account, 2 * 86400);
        click(R.id.timeTextView);
        assertTrue(host.runUntil(10000, () -> visible(R.id.timeTextView)));
        assertEquals("2 days", text(R.id.timeTextView));
        assertFalse(main.findViewById(R.id.addHourLayout).isShown());
    }

    @Test
    public void timeOutOffersPurchaseAndEarnHours() {
        // Leaves 3 seconds and no bonus hours.
        host.server.setTime(account, 3);
        host.server.setBonusHours(account, 0);
        click(R.id.timeTextView); // the user asks for the time again
        assertTrue(host.runUntil(10000, () -> visible(R.id.timeTextView)));
        // The pattern allows 1 to 3 seconds, since some time may pass before the text is read.
        assertTrue(text(R.id.timeTextView).matches("00:00:0[1-3]"));
        assertFalse(main.findViewById(R.id.purchaseButton).isShown());
        // Once those 3 s pass, the time and bonus views hide and the purchase button and time-out
        // texts appear.
        host.passTime(3000);
        assertTrue(main.findViewById(R.id.purchaseButton).isShown());
        List<String> texts = Host.texts(main.findViewById(R.id.contentPlaceholder));
        // The screen's texts are passed as the message, so a failure shows what was displayed.
        assertTrue(texts.toString(), texts.contains(main.getString(R.string.time_is_out)));
        assertTrue(texts.contains(main.getString(R.string.earn_hours)));
        assertFalse(main.findViewById(R.id.timeTextView).isShown());
        assertFalse(main.findViewById(R.id.addHourButton).isShown());

        click(R.id.earnHoursButton);
        assertTrue(content() instanceof AdvertiserFragment);
        main.onBackPressed();
        host.idle();
        // Back from the advertiser screen, the main fragment rebuilds; the test waits until the
        // purchase button is shown again.
        assertTrue(host.runUntil(10000, () -> main.findViewById(R.id.purchaseButton).isShown()));
        click(R.id.purchaseButton);
        assertTrue(content() instanceof PaymentMethodFragment);
    }

    @Test
    public void showsLocationAndIp() {
        assertTrue(host.runUntil(10000, () -> visible(R.id.locationCountryTextView)));
        assertEquals("Finland, Helsinki", text(R.id.locationCountryTextView));
        assertEquals("IP: 127.0.0.1", text(R.id.ipTextView));
    }

    @Test
    public void showsSelectedCountryWithFlag() throws Exception {
        assertTrue(host.runUntil(10000, () -> visible(R.id.selectedCountryTextView)));
        assertEquals(main.getString(R.string.auto), text(R.id.selectedCountryTextView));
        // With no country chosen, the flag shown is the AUTO asset.
        assertTrue(sameFlag("AUTO"));

        click(R.id.selectedCountryLayout);
        assertTrue(content() instanceof CountrySelectFragment);
        ListView list = main.findViewById(R.id.listView);
        // The country list fills asynchronously, so the test waits for the adapter to have rows.
        host.runUntil(5000, () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are built from the adapter rather than read as children, so rows scrolled out
            // of view are also searched.
            View row = list.getAdapter().getView(i, null, list);
            if (Host.texts(row).contains("Germany")) {
                // performItemClick goes through the list's item-click listener, as a tap would.
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                break;
            }
        }
        host.idle();
        // Choosing a country returns to MainFragment, which then shows the new choice.
        assertTrue(host.runUntil(5000, () -> content() instanceof MainFragment && visible(R.id.selectedCountryTextView)));
        assertEquals("Germany", text(R.id.selectedCountryTextView));
        assertTrue(sameFlag("DE"));
    }

    /**
     * Compares the shown flag with flags/<code>.png decoded from assets; sameAs needs the same
     * dimensions, configuration and pixels.
     */
    private boolean sameFlag(String code) throws Exception {
        Bitmap shown = ((BitmapDrawable) ((ImageView) main.findViewById(R.id.selectedCountryImageView)).getDrawable()).getBitmap();
        try (InputStream in = main.getAssets().open("flags/" + code + ".png")) {
            return shown.sameAs(BitmapFactory.decodeStream(in));
        }
    }
}
