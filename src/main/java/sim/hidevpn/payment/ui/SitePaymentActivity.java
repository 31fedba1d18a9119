/*
 * Shows a loading view until PaymentManager has a pay url, then opens it in WebViewActivity and
 * closes itself. load runs on every resume and on the retry control. With no url yet, it requests
 * the payment details and waits for a main-thread event. ProductsLoadedEvent opens the page, while
 * ErrorEvent shows the failed state, whose refresh calls load again.
 */
package sim.hidevpn.payment.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import sim.hidevpn.App;
import sim.hidevpn.R;
import sim.hidevpn.payment.PaymentManager;
import sim.hidevpn.ui.BaseToolbarActivity;
import sim.hidevpn.ui.WebViewActivity;
import sim.hidevpn.views.LoadingStateView;

/**
 * Opens the site's payment page, whose url comes with the payment details (PaymentManager keeps
 * it as its payUrl). The details are loaded first when they have not arrived yet.
 */
public class SitePaymentActivity extends BaseToolbarActivity {
    private LoadingStateView loadingStateView;

    public static void start(Context context) {
        context.startActivity(new Intent(context, SitePaymentActivity.class));
    }

    private final LoadingStateView.OnRefreshListener retryListener = new LoadingStateView.OnRefreshListener() {
        @Override
        public void onRefresh() {
            load();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_site_payment);
        setTitle(R.string.other_payments);

        loadingStateView = findViewById(R.id.loadingStateView);
        loadingStateView.setOnRefreshListener(retryListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading starts once this screen receives the events.
        load();
    }

    private void load() {
        loadingStateView.setLoading(true);
        // A url already known from an earlier load opens straight away without a new request.
        if (App.getPayment().getPayUrl() == null) {
            App.getPayment().loadPaymentDetails();
        } else {
            openPayPage();
        }
    }

    private void openPayPage() {
        WebViewActivity.start(this, App.getPayment().getPayUrl(), getString(R.string.other_payments));
        // Finishing matters because onResume calls load. If this screen stayed below the web page,
        // returning to it would reopen the page.
        finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PaymentManager.ProductsLoadedEvent event) {
        // isFinishing blocks an event that arrives after openPayPage already finished this screen
        // from opening a second page. An event without a url leaves the loading view on.
        if (App.getPayment().getPayUrl() != null && !isFinishing()) {
            openPayPage();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PaymentManager.ErrorEvent event) {
        loadingStateView.showFailed();
    }
}
