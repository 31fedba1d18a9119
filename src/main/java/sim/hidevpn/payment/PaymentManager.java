/*
 * Joins payment details from the app's API client with the store inventory loaded through the
 * billing library. loadPaymentDetails and queryInventory start the two loads, which can finish in
 * either order. Their callbacks store products and purchases, and whichever arrives second calls
 * matchProducts, which pairs each server product with the store price of its sku. Purchases go to
 * the API client for verification, and billingListener turns each result into an event on the
 * event bus. The querying and checkerStarted flags stop an inventory load, or the
 * unfinished-purchase checker service, from starting twice.
 */
package sim.hidevpn.payment;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

import org.solovyev.android.checkout.Billing;
import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.Inventory;
import org.solovyev.android.checkout.Products;
import org.solovyev.android.checkout.Purchase;
import org.solovyev.android.checkout.RobotmediaDatabase;
import org.solovyev.android.checkout.RobotmediaInventory;
import org.solovyev.android.checkout.Sku;

import sim.hidevpn.App;
import sim.hidevpn.api.RequestTag;
import sim.hidevpn.payment.inapp.UnfinishedPurchaseCheckerService;
import sim.hidevpn.payment.model.PaymentDetails;
import sim.hidevpn.utils.ByteCodec;
import sim.hidevpn.utils.EventBusHelper;

public class PaymentManager {
    /**
     * Product ids the billing client loads in the inapp category; matchProducts keeps only server
     * products whose sku is among the skus returned for them.
     */
    public static final Products inventoryConfig = Products.create()
            .add("inapp", Collections.unmodifiableList(Arrays.asList(
                    "hideman_1d",
                    "hideman_1m",
                    "hideman_2m",
                    "hideman_1y",
                    "hideman_ultimate_1m",
                    "hideman_ultimate_2m",
                    "hideman_ultimate_1y")));

    /**
     * True from queryInventory until inventoryListener.onLoaded, so a second query during a load
     * does nothing.
     */
    private boolean querying;
    private boolean checkerStarted;
    private String payUrl;
    private int bonus;

    /**
     * products comes from the server and purchases from the store inventory. Both stay null until
     * their first load, and matchedProducts stays null until both exist.
     */
    private List<PaymentDetails> products;
    private List<Sku> purchases;
    private List<PaymentDetails> matchedProducts;

    public final Billing billingHelper;
    private final Checkout billingClient;
    private final Context context;

    /**
     * Receives the API client results for both loadPaymentDetails and purchase, and is the tag
     * that removeListener cancels.
     */
    private final RequestTag billingListener = new PaymentListener() {
        @Override
        public void onPurchaseSucceeded(String orderId) {
            // A verified purchase stops the current connection and reloads the server list before
            // the success event is posted.
            App.getConnection().stop();
            App.getConnection().loadServers();
            EventBusHelper.post(new PurchaseSucceededEvent(orderId));
        }

        @Override
        public void onPurchaseFailed(String sku, int code) {
            EventBusHelper.post(new PurchaseFailedEvent(sku));
        }

        @Override
        public void onPaymentDetailsLoaded(String payUrl, int bonus, List<PaymentDetails> products) {
            PaymentManager.this.payUrl = payUrl;
            PaymentManager.this.bonus = bonus;
            PaymentManager.this.products = products;

            // Matches only if the inventory has already arrived; otherwise inventoryListener does
            // the matching when it loads.
            if (purchases != null) {
                matchProducts();
            }

            EventBusHelper.post(new ProductsLoadedEvent());
        }

        @Override
        public void onError(int code) {
            EventBusHelper.post(new ErrorEvent());
        }
    };

    private Inventory.Listener inventoryListener = new Inventory.Listener() {
        @Override
        public void onLoaded(Inventory.Products result) {
            Inventory.Product inventory = result.get("inapp");
            // When inventory.supported is false, purchases keeps its previous value and only
            // NoPurchasesEvent is posted.
            if (inventory.supported) {
                purchases = inventory.getSkus();

                if (products != null) {
                    matchProducts();
                }
            } else {
                EventBusHelper.post(new NoPurchasesEvent());
            }
            // The billing client is stopped after each load, and queryInventory starts it again.
            billingClient.stop();

            // Cleared last, so queryInventory can start a new load only after this one has been
            // handled.
            querying = false;
        }
    };

    public PaymentManager(Context context) {
        this.context = context;

        // Gives the billing library its public key and a fallback inventory.
        Billing.DefaultConfiguration configuration = new Billing.DefaultConfiguration() {
            @Override
            public String getPublicKey() {
                // The key is built at run time by decodeString from the two literal arguments.
                return decodeString("JT09MnNFbiYrAw4BCRJHKVwDWDY1IX9pbikmJyQhWThjJyw2KxM/M3t+aikYSx9EACgeNyAeGyw+PmIWZUcINFdBJThHNw4sDiQGP256SSYZLh0IECtMFh0zMDcdPFBubQQZSxYHFxtqHCYnJEc7JFJFSwEsJi4nCU50JhQsQ0ZBJ2IefjsTXCc8KQNdPw4AChI+JE9aAC0ZXBMcVE9cXBwOQxVFAHNrSBARNRFGI097GwE9CTcxRggbXVkuIA8aDT1FNzIwLxAuJlZfZFw9FDEEL0xkJFIRDyAfM15+TlsiICsHUB90IwBFGzMDKXFcHQFRPSYcDS4eQTUwLhg5J2lgXR8MFwJDMjVrChM9RzsCKX1rZDsKNgAbGTJNPh8tCjcbQmtBXRk9Mxc1Ah8BPQw5PgJbNmt1FgcxEjUXDBBBCAE6HyMGQUxlZVoHDyYIMxhrHgA9HBk3R316VhE/ERE4NR5HLSxBJDtbAEJDBAQ5EVI9AwlnWTUkB0wkPFxbdjkgICQhIDs=", "http://payments.example");
            }

            @Override
            public Inventory getFallbackInventory(Checkout client, Executor executor) {
                // Uses the database-backed inventory only when its database exists on the device;
                // null means there is no fallback.
                return RobotmediaDatabase.exists(PaymentManager.this.billingHelper.getContext()) ? new RobotmediaInventory(client, executor) : null;
            }
        };

        billingHelper = new Billing(context, configuration);
        // A single application-wide client, limited to the products in inventoryConfig.
        billingClient = Checkout.forApplication(billingHelper, inventoryConfig);
    }

    /**
     * Decodes encoded with ByteCodec using flags 0, turns the bytes into a String with the
     * platform default charset, then XORs that String char by char with key through xorDecode.
     */
    public static String decodeString(String encoded, String key) {
        int flags = 0;
        return xorDecode(new String(ByteCodec.decode(encoded, flags)), key);
    }

    // XORs every char with the key, repeating the key as often as needed
    static String xorDecode(String encoded, String key) {
        char[] encodedChars = encoded.toCharArray();
        char[] keyChars = key.toCharArray();

        int l1 = encodedChars.length;
        int l2 = keyChars.length;

        char[] decodedChars = new char[l1];

        // Example: with a 3-char key, char 4 is XORed with keyChars[4 % 3], which is keyChars[1].
        // The result is as long as encoded. A non-empty encoded with an empty key throws
        // ArithmeticException from the modulo.
        for (int i = 0; i < l1; i++) {
            decodedChars[i] = (char)(encodedChars[i] ^ keyChars[i % l2]);
        }

        return new String(decodedChars);
    }

    /**
     * Rebuilds matchedProducts from scratch. Each product appears at most once, paired with the
     * first purchase whose id equals its sku, in products order. An empty result posts
     * NoPurchasesEvent instead.
     */
    private void matchProducts() {
        matchedProducts = new ArrayList<>();

        for (PaymentDetails product : products) {
            for (Sku purchase : purchases) {
                if (purchase.id.equals(product.sku)) {
                    // Copies the server product but takes the price from the store sku, so the
                    // price shown is the one the store reports.
                    matchedProducts.add(new PaymentDetails(product.type, product.id, product.name, product.sku, purchase.price, product.bonusDays));
                    break;
                }
            }
        }

        if (matchedProducts.size() > 0) {
            EventBusHelper.post(new ProductsLoadedEvent());
        } else {
            EventBusHelper.post(new NoPurchasesEvent());
        }
    }

    /**
     * Asks the server for the payment details, which billingListener.onPaymentDetailsLoaded receives.
     */
    public void loadPaymentDetails() {
        App.getApiClient().requestPaymentDetails(billingListener);
    }

    public String getPayUrl() {
        return payUrl;
    }

    public void purchase(Purchase purchase) {
        // Sends the purchase's data, signature and token to the API client for verification; the
        // outcome arrives in billingListener.
        App.getApiClient().verifyPurchase(purchase.data, purchase.signature, purchase.token, billingListener);
    }

    public int getBonus() {
        return bonus;
    }

    public List<PaymentDetails> getProducts() {
        return products;
    }

    public List<PaymentDetails> getMatchedProducts() {
        return matchedProducts;
    }

    /**
     * Starts the checker service at most once for each PaymentManager instance.
     */
    public void startPurchaseChecker() {
        if (!checkerStarted) {
            checkerStarted = true;
            UnfinishedPurchaseCheckerService.start(context);
        }
    }

    public void removeListener() {
        // Cancels pending API client requests that were made with billingListener as their tag.
        App.getApiClient().cancelRequests(billingListener);
    }

    public void queryInventory() {
        if (!querying) {
            querying = true;

            // Starts the billing client before loading; inventoryListener.onLoaded stops it again
            // and clears querying.
            billingClient.start();
            billingClient.loadInventory().whenLoaded(inventoryListener);
        }
    }

    /**
     * Events posted through EventBusHelper; the first three carry no data.
     */
    public static class ProductsLoadedEvent {
    }

    public static class NoPurchasesEvent {
    }

    public static class ErrorEvent {
    }

    /**
     * Carries the id passed to onPurchaseSucceeded.
     */
    public static class PurchaseSucceededEvent {
        public final String token;

        public PurchaseSucceededEvent(String token) {
            this.token = token;
        }
    }

    public static class PurchaseFailedEvent {
        public final String sku;

        public PurchaseFailedEvent(String sku) {
            this.sku = sku;
        }
    }
}
