/*
 * Builds a debug menu of grouped rows and shows it through TestingAdapter. Each action row names a
 * public no-argument method of this activity. A tap reaches the listener, which looks up that
 * method by reflection and invokes it on this instance, so a row's string must match a method name
 * exactly and the method must stay public. Each such method opens one screen, fragment,
 * notification or dialog with fixed sample arguments, and fragments are hosted by
 * TestingFragmentActivity. As a BaseActivity, the menu also reacts to the auth events that
 * BaseActivity subscribes to while resumed.
 */
package sim.hidevpn.testing.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;

import java.util.ArrayList;
import java.util.List;

import sim.hidevpn.App;
import sim.hidevpn.R;
import sim.hidevpn.auth.ui.AccountFragment;
import sim.hidevpn.auth.ui.AliasActivity;
import sim.hidevpn.auth.ui.BannedActivity;
import sim.hidevpn.auth.ui.LoginActivity;
import sim.hidevpn.auth.ui.RegisterActivity;
import sim.hidevpn.auth.ui.RegisterUnavailableActivity;
import sim.hidevpn.connection.ui.LogActivity;
import sim.hidevpn.connection.ui.TunErrorActivity;
import sim.hidevpn.help.ui.ChatActivity;
import sim.hidevpn.help.ui.HelpFragment;
import sim.hidevpn.help.ui.TicketActivity;
import sim.hidevpn.main.ui.MainActivity;
import sim.hidevpn.payment.ui.AdvertiserFragment;
import sim.hidevpn.payment.ui.PaymentMethodFragment;
import sim.hidevpn.payment.ui.SitePaymentActivity;
import sim.hidevpn.payment.ui.SubscriptionSelectActivity;
import sim.hidevpn.settings.ui.AboutActivity;
import sim.hidevpn.settings.ui.ForwardingActivity;
import sim.hidevpn.settings.ui.SettingsActivity;
import sim.hidevpn.testing.adapter.TestingAdapter;
import sim.hidevpn.testing.model.ActionItem;
import sim.hidevpn.testing.model.TestingItem;
import sim.hidevpn.ui.BaseActivity;
import sim.hidevpn.ui.WebViewActivity;
import sim.hidevpn.update.dialog.UpdateDialog;
import sim.hidevpn.update.model.UpdateInfo;

public class TestingActivity extends BaseActivity {

    /**
     * Adds no flags or extras, because the whole menu is built in onCreate.
     */
    public static void start(Context context) {
        context.startActivity(new Intent(context, TestingActivity.class));
    }

    /**
     * The listener is held in a field so this one instance is handed to the adapter. It reaches
     * the outer activity through TestingActivity.this.
     */
    private final TestingAdapter.OnActionClickListener listener = new TestingAdapter.OnActionClickListener() {

        @Override
        public void onActionSelected(ActionItem item) {
            // Calls the public no-argument method named by the item
            try {
                // getMethod finds only public methods, including inherited ones, by exact name and
                // an empty parameter list. An unknown name raises NoSuchMethodException, and an
                // exception thrown inside the target arrives wrapped in InvocationTargetException;
                // both are caught below.
                TestingActivity.class.getMethod(item.methodName).invoke(TestingActivity.this);
            } catch (Exception e) {
                // A failure is only printed, so the tap then has no visible effect on screen.
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_testing);

        // Order matters because the adapter shows rows in list order: each header (type 0) is
        // followed by its group's actions up to the next header.
        List<TestingItem> items = new ArrayList<>();
        items.add(new TestingItem("Auth"));
        items.add(new ActionItem("Account fragment", "openAccountFragment"));
        items.add(new ActionItem("Login activity", "openLoginActivity"));
        items.add(new ActionItem("Registration activity", "openRegistrationActivity"));
        items.add(new ActionItem("Alias activity", "openAliasActivity"));
        items.add(new ActionItem("Banned activity", "openBannedActivity"));
        items.add(new ActionItem("Register unavailable activity", "openRegisterUnavailableActivity"));
        items.add(new TestingItem("Connection"));
        items.add(new ActionItem("LogActivity", "openLogActivity"));
        items.add(new ActionItem("SelectCountryActivity", "openSelectCountryActivity"));
        items.add(new ActionItem("TunErrorActivity", "openTunErrorActivity"));
        items.add(new TestingItem("Help"));
        items.add(new ActionItem("ChatActivity", "openChatActivity"));
        items.add(new ActionItem("FaqFragment", "openFaqFragment"));
        items.add(new ActionItem("TicketActivity", "openTicketActivity"));
        items.add(new TestingItem("Payment"));
        items.add(new ActionItem("AdvertiserFragment", "openAdvertiserFragment"));
        items.add(new ActionItem("PaymentMethodFragment", "openPaymentMethodFragment"));
        items.add(new ActionItem("SitePaymentActivity", "openSitePaymentActivity"));
        items.add(new ActionItem("SubscriptionSelectActivity", "openSubscriptionSelectActivity"));
        items.add(new TestingItem("Settings"));
        items.add(new ActionItem("PortForwardingActivity", "openPortForwardingActivity"));
        items.add(new ActionItem("SettingsActivity", "openSettingsActivity"));
        items.add(new TestingItem("Views"));
        items.add(new ActionItem("AboutActivity", "openAboutActivity"));
        items.add(new ActionItem("MainActivity", "openMainActivity"));
        items.add(new ActionItem("WebViewActivity", "openWebViewActivity"));
        items.add(new TestingItem("Notifications"));
        items.add(new ActionItem("New chat message notification type 1", "notificationNewChatMessage1"));
        items.add(new ActionItem("New chat message notification type 2", "notificationNewChatMessage2"));
        items.add(new TestingItem("Updates"));
        items.add(new ActionItem("Open update available dialog", "openUpdateAvailableDialog"));

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        TestingAdapter adapter = new TestingAdapter(LayoutInflater.from(this));
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Setting the listener after the items causes no gap, because clicks are handled on the
        // main thread, which only gets to them after onCreate returns.
        adapter.setItems(items);
        adapter.setOnActionClickListener(listener);
    }

    // The rows' methods; "openSelectCountryActivity" has none, as there is no such screen.
    public void openAccountFragment() {
        // Fragments are passed by class to TestingFragmentActivity, which instantiates them by
        // name. Each of these classes therefore needs a public no-argument constructor.
        TestingFragmentActivity.start(this, AccountFragment.class);
    }

    public void openLoginActivity() {
        LoginActivity.start(this);
    }

    public void openRegistrationActivity() {
        RegisterActivity.start(this);
    }

    public void openAliasActivity() {
        AliasActivity.start(this, -1);
    }

    public void openBannedActivity() {
        BannedActivity.start(this);
    }

    public void openRegisterUnavailableActivity() {
        RegisterUnavailableActivity.start(this);
    }

    public void openLogActivity() {
        LogActivity.start(this);
    }

    public void openTunErrorActivity() {
        // Opens the error screen with a fixed sample message.
        TunErrorActivity.start(this, "Test exception message");
    }

    public void openChatActivity() {
        ChatActivity.start(this);
    }

    public void openFaqFragment() {
        TestingFragmentActivity.start(this, HelpFragment.class);
    }

    public void openTicketActivity() {
        TicketActivity.start(this);
    }

    public void openAdvertiserFragment() {
        TestingFragmentActivity.start(this, AdvertiserFragment.class);
    }

    public void openPaymentMethodFragment() {
        TestingFragmentActivity.start(this, PaymentMethodFragment.class);
    }

    public void openSitePaymentActivity() {
        SitePaymentActivity.start(this);
    }

    public void openSubscriptionSelectActivity() {
        // Passes a fixed integer, as openAliasActivity passes -1 above.
        SubscriptionSelectActivity.start(this, 1);
    }

    public void openPortForwardingActivity() {
        ForwardingActivity.start(this);
    }

    public void openSettingsActivity() {
        SettingsActivity.start(this);
    }

    public void openAboutActivity() {
        AboutActivity.start(this);
    }

    public void openMainActivity() {
        MainActivity.start(this);
    }

    public void openWebViewActivity() {
        // about:blank is a built-in empty page. When it finishes loading, WebViewActivity hides
        // its progress view and shows the WebView, and the third argument becomes the screen
        // title.
        WebViewActivity.start(this, "about:blank", "WebViewActivity");
    }

    public void notificationNewChatMessage1() {
        // The two notification rows use the same text and differ only in the integer passed.
        App.getHelp().showNotification("Test message", 1);
    }

    public void notificationNewChatMessage2() {
        App.getHelp().showNotification("Test message", 3);
    }

    public void openUpdateAvailableDialog() {
        // Builds an UpdateInfo from fixed sample values, with an HTML list as the last argument,
        // and shows the dialog over this activity.
        UpdateDialog.show(this, new UpdateInfo(88, "5.2", "about:blank", "<ul><li>Test change</li></ul>"));
    }
}
