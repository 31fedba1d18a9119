/*
 * Tests purchasing, starting from drawer item 3. It covers the payment-method list, the e-mail
 * step for a device account, the subscriptions loaded from the server, the PayPal and site pay
 * pages, Google Play without a store, and the service that checks unfinished purchases. setUp
 * polls checkerStopped while it waits for the main screen, because the checker may start and stop
 * inside that wait. pay and clickRow drive the screens, and offers reads the app's server list.
 */
package sim.hidevpn.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.solovyev.android.checkout.Purchase;

import sim.hidevpn.App;
import sim.hidevpn.R;
import sim.hidevpn.auth.ui.AliasActivity;
import sim.hidevpn.connection.ConnectionManager.ConnectionStatus;
import sim.hidevpn.connection.model.ServerLocation;
import sim.hidevpn.main.ui.MainActivity;
import sim.hidevpn.payment.inapp.UnfinishedPurchaseCheckerService;
import sim.hidevpn.payment.ui.SubscriptionSelectActivity;
import sim.hidevpn.start.Host;
import sim.hidevpn.ui.StarterActivity;
import sim.hidevpn.ui.WebViewActivity;

/** Purchase: the payment methods, the server's subscriptions, the site's pay page, unfinished purchases. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    private Host host;
    private MainActivity main;
    /**
     * Sticky: once the checker has been seen stopped, this stays true even after service() no
     * longer finds it.
     */
    private boolean checkerStopped;

    @Before
    public void startApp() throws Exception {
        host = Host.start();
        host.launch(new Intent(Intent.ACTION_MAIN, null, host.app, StarterActivity.class));
        assertTrue(host.runUntil(60000, () -> {
            checkerStopped();
            // Remaining time above zero shows that the time has loaded from the server.
            return host.current() instanceof MainActivity && App.getConnection().getRemainingSeconds() > 0;
        }));
        main = (MainActivity) host.current();
    }

    /** The app starts the checker once it has a token; with no store it finds no purchase and stops itself (the host then ends it). */
    private boolean checkerStopped() {
        UnfinishedPurchaseCheckerService checker = host.service(UnfinishedPurchaseCheckerService.class);
        // The |= keeps a true from an earlier poll; a null checker has either not started yet or
        // has already been ended.
        checkerStopped |= checker != null && Shadows.shadowOf(checker).isStoppedBySelf();
        return checkerStopped;
    }

    @After
    public void close() {
        host.close();
    }

    /** Clicks the list row that shows the text on the current screen. */
    private void clickRow(String text) {
        // Reads from host.current() because the rows may be on a screen opened after main, such as
        // the subscription list.
        RecyclerView list = host.current().findViewById(R.id.recyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (Host.texts(row).contains(text)) {
                row.performClick();
                return;
            }
        }
        throw new AssertionError(text + " not in " + Host.texts(list));
    }

    /** Opens Purchase in the drawer and picks the payment method; a device account is asked for an e-mail first. */
    private void pay(String method) {
        main.selectItem(3);
        host.idle();
        clickRow(method);
        host.idle();
        // Once an e-mail has been given, later calls skip this step and go straight to the
        // subscriptions.
        if (host.current() instanceof AliasActivity) {
            giveEmail();
        }
    }

    private void giveEmail() {
        ((EditText) host.current().findViewById(R.id.emailEditText)).setText("buyer@mail.example");
        host.current().findViewById(R.id.continueButton).performClick();
        // The subscription screen appears only after the server has answered the e-mail, hence the
        // wait.
        assertTrue(host.runUntil(10000, () -> host.current() instanceof SubscriptionSelectActivity));
    }

    /** Whether the app's server list offers the country (JP only while the account has paid time). */
    private static boolean offers(String country) {
        // A server list that is null, not yet loaded, counts as not offering the country.
        return App.getConnection().getServers() != null && App.getConnection().getServers().stream()
                .anyMatch(s -> s.countryCode.equals(country) && s.status == ServerLocation.Status.AVAILABLE);
    }

    private String screenText() {
        // Joins every text on screen with "|" so that a contains check can find any one of them.
        return String.join("|", Host.texts(host.current().getWindow().getDecorView()));
    }

    @Test
    public void paymentMethodsWarnUntilAConnectionWorkedAndAskADeviceAccountForAnEmailFirst() {
        main.selectItem(3);
        host.idle();
        // The warning shows because no connection has worked yet.
        assertEquals(View.VISIBLE, main.findViewById(R.id.warningMessage).getVisibility());
        clickRow("PayPal");
        host.idle();
        assertTrue(host.current() instanceof AliasActivity);
        giveEmail();
        // Closing the subscription screen returns to the payment methods in main.
        host.finish(host.current());
        // now an account with an e-mail: straight to the subscriptions
        clickRow("Google play");
        host.idle();
        assertTrue(host.current() instanceof SubscriptionSelectActivity);
        host.finish(host.current());

        // Item 0 brings back the main fragment; host.click finds the connect button by its label.
        main.selectItem(0);
        host.idle();
        host.click(main.findViewById(R.id.connectButton), main.getString(R.string.connect));
        main.selectItem(3);
        host.idle();
        // The warning still shows right after reopening, and it must go once the connection is up,
        // within 30 s.
        assertEquals(View.VISIBLE, main.findViewById(R.id.warningMessage).getVisibility());
        assertTrue(host.runUntil(30000, () -> main.findViewById(R.id.warningMessage).getVisibility() == View.GONE));
        assertEquals(ConnectionStatus.CONNECTED, App.getConnection().getStatus());
    }

    @Test
    public void paypalListsTheServersSubscriptionsAndOpensThePaypalPage() {
        pay("PayPal");
        // "1 year" is among the later rows, so seeing it means the server's subscription list has
        // loaded.
        assertTrue(host.runUntil(10000, () -> screenText().contains("1 year")));
        RecyclerView list = host.current().findViewById(R.id.recyclerView);
        // Only the rows laid out at first are compared here; the list continues below.
        assertEquals(Arrays.asList(main.getString(R.string.mobile_subscription), main.getString(R.string.mobile_subscription_description),
                "1 day", "0.99 USD", "1 month", "4.99 USD", "1 year", " + 30 days", "39.99 USD",
                main.getString(R.string.ultimate_subscription), main.getString(R.string.ultimate_subscription_description),
                "Ultimate 1 month", "9.99 USD"), Host.texts(list));
        // Scrolling brings the rest of the ultimate plans into view.
        list.scrollToPosition(6);
        host.idle();
        assertTrue(Host.texts(list).containsAll(Arrays.asList("Ultimate 1 year", " + 60 days", "79.99 USD")));
        clickRow("1 month");
        // Choosing a plan starts a VIEW intent whose path carries the username and the plan's id.
        Intent paypal = Shadows.shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, paypal.getAction());
        assertEquals("https://www.veilnet.example/index/redirect-paypal/" + App.getAuth().getUsername() + "/plan_1m/102",
                paypal.getDataString());
    }

    @Test
    public void googlePlayWithoutStoreSaysSoAndOnlyAPurchaseTheServerVerifiesCounts() throws Exception {
        pay("Google play");
        // With no store available, the method shows a toast saying Play purchases are unavailable.
        assertTrue(host.runUntil(10000, () -> main.getString(R.string.play_purchases_unavailable).equals(ShadowToast.getTextOfLatestToast())));
        Activity screen = host.current();

        // a purchase as the store hands it over: the server refuses it until the test allows it
        Purchase purchase = ReflectionHelpers.callConstructor(Purchase.class, ClassParameter.from(String.class, "plan_1m"),
                ClassParameter.from(String.class, "order-1"), ClassParameter.from(String.class, main.getPackageName()),
                ClassParameter.from(long.class, System.currentTimeMillis()), ClassParameter.from(int.class, 0),
                ClassParameter.from(String.class, ""), ClassParameter.from(String.class, "token-1"),
                ClassParameter.from(boolean.class, false),
                ClassParameter.from(String.class, "{\"orderId\":\"order-1\",\"productId\":\"plan_1m\",\"purchaseToken\":\"token-1\"}"),
                ClassParameter.from(String.class, "signature"));
        // This hands the purchase to the app's payment component as the store would. The server
        // refuses it, so the toast reports it unverified.
        App.getPayment().purchase(purchase);
        assertTrue(host.runUntil(10000, () -> main.getString(R.string.purchase_not_verified).equals(ShadowToast.getTextOfLatestToast())));
        // A refused purchase adds no time: under a day (86400 s) is left, and JP stays unavailable
        // while DE is offered.
        assertTrue(App.getConnection().getRemainingSeconds() < 86400);
        assertTrue(offers("DE") && !offers("JP"));

        // The server now accepts, and the same purchase is sent again.
        host.server.allowPurchases(true);
        App.getPayment().purchase(purchase);
        assertTrue(host.runUntil(10000, () -> main.getString(R.string.purchase_verified).equals(ShadowToast.getTextOfLatestToast())));
        // The verified purchase closes the Google Play screen.
        assertTrue(screen.isFinishing());
        // time and servers reloaded: 30 days more, and the paid countries
        assertTrue(host.runUntil(10000, () -> App.getConnection().getRemainingSeconds() > 30 * 86400 - 60 && offers("JP")));
    }

    @Test
    public void otherPaymentsOpenTheSitesPayPage() {
        main.selectItem(3);
        host.idle();
        clickRow(main.getString(R.string.other_payments));
        assertTrue(host.runUntil(10000, () -> host.current() instanceof WebViewActivity));
        // The web screen receives the server's /pay URL and the method's label as title in its
        // intent extras.
        assertEquals(host.server.getUrl() + "/pay", host.current().getIntent().getStringExtra("url"));
        assertEquals(main.getString(R.string.other_payments), host.current().getIntent().getStringExtra("title"));
    }

    @Test
    public void unfinishedPurchaseCheckerFindsNoStoreAndStops() {
        // The flag may already have been set during setUp's wait.
        assertTrue(host.runUntil(10000, this::checkerStopped));
    }
}
