/*
 * Runs the product list for one payment method. load requests whatever PaymentManager still lacks,
 * and showProducts fills the adapter once the list this method needs is non-null. Until then the
 * loading view stays on, and the bus events below either call showProducts or show the failure.
 * For Google Play, onCreate starts an ActivityCheckout, onActivityResult feeds its purchase flow,
 * and a bought Purchase goes to PaymentManager.purchase. The screen closes only on
 * PurchaseSucceededEvent; onDestroy stops the checkout and calls removeListener.
 */
package sim.hidevpn.payment.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.Toast;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.solovyev.android.checkout.ActivityCheckout;
import org.solovyev.android.checkout.BillingRequests;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.ProductTypes;
import org.solovyev.android.checkout.Purchase;
import org.solovyev.android.checkout.RequestListener;
import org.solovyev.android.checkout.ResponseCodes;

import sim.hidevpn.App;
import sim.hidevpn.R;
import sim.hidevpn.payment.PaymentManager;
import sim.hidevpn.payment.adapter.SubscriptionAdapter;
import sim.hidevpn.payment.model.PaymentDetails;
import sim.hidevpn.ui.BaseToolbarActivity;
import sim.hidevpn.utils.LinkOpener;
import sim.hidevpn.views.LoadingStateView;

/**
 * Lists the server's subscriptions for one payment method (PaymentMethodFragment's ids). PayPal
 * (1) shows every product and opens the PayPal page for the chosen one. Google Play (0) shows only
 * the products Play also sells, at Play's price, and buys through the Checkout purchase flow; the
 * server then verifies the purchase.
 */
public class SubscriptionSelectActivity extends BaseToolbarActivity {
    /**
     * Only id 0 takes the Play path; every other id, not just 1, takes the PayPal branch.
     */
    private static final int GOOGLE_PLAY = 0;

    private int paymentMethodId;
    private SubscriptionAdapter adapter;
    private LoadingStateView loadingStateView;
    /**
     * Stays null for any method other than Google Play, which is why onActivityResult and
     * onDestroy check it first.
     */
    private ActivityCheckout checkout;

    public static void start(Context context, int paymentMethodId) {
        Intent intent = new Intent(context, SubscriptionSelectActivity.class);
        intent.putExtra("payment_method_id", paymentMethodId);
        context.startActivity(intent);
    }

    private final SubscriptionAdapter.SubscriptionListener productListener = new SubscriptionAdapter.SubscriptionListener() {
        @Override
        public void onProductSelected(final PaymentDetails product) {
            if (paymentMethodId == GOOGLE_PLAY) {
                // whenReady defers the purchase until billing is connected. The result comes back
                // through the purchase flow made in onCreate, that is purchaseListener, once
                // onActivityResult forwards it.
                checkout.whenReady(new Checkout.ListenerAdapter() {
                    @Override
                    public void onReady(BillingRequests requests) {
                        requests.purchase(ProductTypes.IN_APP, product.sku, null, checkout.getPurchaseFlow());
                    }
                });
            } else {
                // Nothing waits for a result on this path; the list stays as it is after the
                // redirect opens.
                LinkOpener.openPaypalRedirect(SubscriptionSelectActivity.this, App.getAuth().getUsername(), product);
            }
        }
    };

    /**
     * A Play purchase counts only once the server has verified it (PurchaseSucceededEvent).
     */
    private final RequestListener<Purchase> purchaseListener = new RequestListener<Purchase>() {
        @Override
        public void onSuccess(Purchase purchase) {
            // This starts the server check, and the screen stays open until PurchaseSucceededEvent
            // or PurchaseFailedEvent arrives.
            App.getPayment().purchase(purchase);
        }

        @Override
        public void onError(int response, Exception e) {
            // A user cancel passes silently, while any other billing response code shows
            // purchase_not_verified.
            if (response != ResponseCodes.USER_CANCELED) {
                Toast.makeText(SubscriptionSelectActivity.this, R.string.purchase_not_verified, Toast.LENGTH_LONG).show();
            }
        }
    };

    private final LoadingStateView.OnRefreshListener retryListener = new LoadingStateView.OnRefreshListener() {
        @Override
        public void onRefresh() {
            load();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription_select);
        setTitle(R.string.select_subscription);

        // A missing extra falls back to Google Play.
        paymentMethodId = getIntent().getIntExtra("payment_method_id", GOOGLE_PLAY);

        adapter = new SubscriptionAdapter(this, productListener);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        loadingStateView = findViewById(R.id.loadingStateView);
        loadingStateView.setOnRefreshListener(retryListener);

        if (paymentMethodId == GOOGLE_PLAY) {
            // The checkout is started and its purchase flow created here, before any product can
            // be tapped, because onProductSelected needs checkout.getPurchaseFlow().
            checkout = Checkout.forActivity(this, App.getPayment().billingHelper, PaymentManager.inventoryConfig);
            checkout.start();
            checkout.createPurchaseFlow(purchaseListener);
        }
    }

    /**
     * Asks for what is still missing: the server's products, and for Google Play the products
     * matched with Play's.
     */
    private void load() {
        loadingStateView.setLoading(true);

        PaymentManager payment = App.getPayment();
        // Each list is requested only while null, so a resume after a finished load shows products
        // without a new request.
        if (payment.getProducts() == null) {
            payment.loadPaymentDetails();
        }
        // PayPal lists the server's products as they are, so it never queries the Play inventory.
        if (paymentMethodId == GOOGLE_PLAY && payment.getMatchedProducts() == null) {
            payment.queryInventory();
        }

        // Called at once, this covers lists already present; if the needed list is still null, the
        // loading view simply stays on.
        showProducts();
    }

    /**
     * Keeps the loading state until the list this payment method needs has arrived.
     */
    private void showProducts() {
        PaymentManager payment = App.getPayment();
        // For example, with server products loaded but the Play match still null, Google Play
        // keeps loading while PayPal shows its list right away.
        List<PaymentDetails> products = paymentMethodId == GOOGLE_PLAY ? payment.getMatchedProducts() : payment.getProducts();
        if (products != null) {
            loadingStateView.setLoading(false);
            adapter.setProducts(products);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Events are not delivered while paused, so loading starts, or catches up, once this
        // screen receives them.
        load();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the Google Play screen has a checkout, and its purchase flow needs the billing
        // result to reach purchaseListener.
        if (checkout != null) {
            checkout.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        if (checkout != null) {
            checkout.stop();
        }
        // This runs whichever payment method the screen was opened for.
        App.getPayment().removeListener();
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PaymentManager.ProductsLoadedEvent event) {
        // When the event arrives while the needed list is still null, showProducts leaves the
        // loading view on.
        showProducts();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PaymentManager.NoPurchasesEvent event) {
        // Play sells none of the server's products here, or billing is unavailable.
        if (paymentMethodId == GOOGLE_PLAY) {
            // PayPal ignores this event because it does not depend on Play's products.
            loadingStateView.showFailed();
            Toast.makeText(this, R.string.play_purchases_unavailable, Toast.LENGTH_LONG).show();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PaymentManager.ErrorEvent event) {
        loadingStateView.showFailed();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PaymentManager.PurchaseSucceededEvent event) {
        Toast.makeText(this, R.string.purchase_verified, Toast.LENGTH_LONG).show();
        // Closing here ends the flow only after the server accepted the purchase.
        finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PaymentManager.PurchaseFailedEvent event) {
        Toast.makeText(this, R.string.purchase_not_verified, Toast.LENGTH_LONG).show();
        // The list is shown again so the user can pick a product and retry; with the list present,
        // this only sets the same products again.
        showProducts();
    }
}
