package sim.hidevpn.payment;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

import org.a.a.a.ac;
import org.a.a.a.ad;
import org.a.a.a.ap;
import org.a.a.a.aq;
import org.a.a.a.au;
import org.a.a.a.m;
import org.a.a.a.v;

import sim.hidevpn.App;
import sim.hidevpn.api.RequestTag;
import sim.hidevpn.payment.inapp.UnfinishedPurchaseCheckerService;
import sim.hidevpn.payment.model.PaymentDetails;
import sim.hidevpn.utils.ByteCodec;
import sim.hidevpn.utils.EventBusHelper;

/**
 * Product details and inventory purchases arrive through separate callbacks in no fixed order.
 * matchedProducts is built only once both are present, whichever callback comes second.
 */
public class PaymentManager {
    /**
     * These product ids are registered under "inapp", and the same key is read back in
     * inventoryListener. The list is unmodifiable.
     */
    public static final ac inventoryConfig = ac.a()
            .a("inapp", Collections.unmodifiableList(Arrays.asList(
                    "hideman_1d",
                    "hideman_1m",
                    "hideman_2m",
                    "hideman_1y",
                    "hideman_ultimate_1m",
                    "hideman_ultimate_2m",
                    "hideman_ultimate_1y")));

    /**
     * Set by queryInventory and cleared only at the end of inventoryListener, so at most one
     * inventory query is outstanding.
     */
    private boolean querying;
    private boolean checkerStarted;
    private String token;
    private int responseCode;

    private List<PaymentDetails> products;
    private List<au> purchases;
    private List<PaymentDetails> matchedProducts;

    public final org.a.a.a.e billingHelper;
    private final m billingClient;
    private final Context context;

    private final RequestTag billingListener = new PaymentListener() {
        @Override
        public void onPurchaseSucceeded(String orderId) {
            // The connection is stopped and servers reloaded before the success event is posted.
            // The event carries the orderId argument.
            App.getConnection().stop();
            App.getConnection().loadServers();
            EventBusHelper.post(new PurchaseSucceededEvent(orderId));
        }

        @Override
        public void onPurchaseFailed(String sku, int code) {
            EventBusHelper.post(new PurchaseFailedEvent(sku));
        }

        @Override
        public void onSetupFinished(String token, int code, List<PaymentDetails> products) {
            PaymentManager.this.token = token;
            PaymentManager.this.responseCode = code;
            PaymentManager.this.products = products;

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

    private v.a_2 inventoryListener = new v.a_2() {
        @Override
        public void a(v.c result) {
            v.b_2 inventory = result.a("inapp");
            // When inventory.b is false, purchases keeps its previous value and only
            // NoPurchasesEvent is posted.
            if (inventory.b) {
                purchases = inventory.b();

                if (products != null) {
                    matchProducts();
                }
            } else {
                EventBusHelper.post(new NoPurchasesEvent());
            }
            // querying is cleared only after this runs. If the callback never arrives, later
            // queryInventory calls do nothing.
            billingClient.a();

            querying = false;
        }
    };

    public PaymentManager(Context context) {
        this.context = context;

        org.a.a.a.e.c configuration = new org.a.a.a.e.c() {
            @Override
            public String a() {
                return decodeString("JT09MnNFbiYrAw4BCRJHKVwDWDY1IX9pbikmJyQhWThjJyw2KxM/M3t+aikYSx9EACgeNyAeGyw+PmIWZUcINFdBJThHNw4sDiQGP256SSYZLh0IECtMFh0zMDcdPFBubQQZSxYHFxtqHCYnJEc7JFJFSwEsJi4nCU50JhQsQ0ZBJ2IefjsTXCc8KQNdPw4AChI+JE9aAC0ZXBMcVE9cXBwOQxVFAHNrSBARNRFGI097GwE9CTcxRggbXVkuIA8aDT1FNzIwLxAuJlZfZFw9FDEEL0xkJFIRDyAfM15+TlsiICsHUB90IwBFGzMDKXFcHQFRPSYcDS4eQTUwLhg5J2lgXR8MFwJDMjVrChM9RzsCKX1rZDsKNgAbGTJNPh8tCjcbQmtBXRk9Mxc1Ah8BPQw5PgJbNmt1FgcxEjUXDBBBCAE6HyMGQUxlZVoHDyYIMxhrHgA9HBk3R316VhE/ERE4NR5HLSxBJDtbAEJDBAQ5EVI9AwlnWTUkB0wkPFxbdjkgICQhIDs=", "http://payments.example");
            }

            @Override
            public v a(m client, Executor executor) {
                return ap.a(PaymentManager.this.billingHelper.a()) ? new aq(client, executor) : null;
            }
        };

        billingHelper = new org.a.a.a.e(context, configuration);
        billingClient = m.a(billingHelper, inventoryConfig);
    }

    /**
     * Passes 0 as the flags to ByteCodec.decode, then XORs the resulting text with the key.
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

        // The key index wraps. With 5 chars and a 2-char key, the key indices are 0,1,0,1,0. The
        // key must be non-empty, since i % 0 throws ArithmeticException.
        for (int i = 0; i < l1; i++) {
            decodedChars[i] = (char)(encodedChars[i] ^ keyChars[i % l2]);
        }

        return new String(decodedChars);
    }

    /**
     * Rebuilds matchedProducts from scratch. Each product appears at most once, paired with the
     * first purchase whose b equals its sku, in products order. An empty result posts
     * NoPurchasesEvent instead.
     */
    private void matchProducts() {
        matchedProducts = new ArrayList<>();

        for (PaymentDetails product : products) {
            for (au purchase : purchases) {
                if (purchase.b.equals(product.sku)) {
                    matchedProducts.add(new PaymentDetails(product.type, product.id, product.name, product.sku, purchase.c, product.bonusDays));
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

    public String getToken() {
        return token;
    }

    public void purchase(ad purchase) {
        App.getApiClient().verifyPurchase(purchase.i, purchase.j, purchase.g, billingListener);
    }

    public int getResponseCode() {
        return responseCode;
    }

    public List<PaymentDetails> getProducts() {
        return products;
    }

    public List<PaymentDetails> getMatchedProducts() {
        return matchedProducts;
    }

    /**
     * Starts the service at most once per PaymentManager instance.
     */
    public void startPurchaseChecker() {
        if (!checkerStarted) {
            checkerStarted = true;
            UnfinishedPurchaseCheckerService.start(context);
        }
    }

    /**
     * Cancels pending API requests tagged with billingListener, including verifyPurchase calls.
     */
    public void removeListener() {
        App.getApiClient().cancelRequests(billingListener);
    }

    public void queryInventory() {
        if (!querying) {
            querying = true;

            billingClient.f();
            billingClient.g().a(inventoryListener);
        }
    }

    public static class ProductsLoadedEvent {
    }

    public static class NoPurchasesEvent {
    }

    public static class ErrorEvent {
    }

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
