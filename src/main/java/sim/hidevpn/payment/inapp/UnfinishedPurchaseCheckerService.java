package sim.hidevpn.payment.inapp;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import org.solovyev.android.checkout.Checkout;
import org.solovyev.android.checkout.Inventory;
import org.solovyev.android.checkout.Purchase;

import sim.hidevpn.App;
import sim.hidevpn.payment.PaymentManager;

/**
 * One-shot service. It loads the Play inventory through the shared billing and hands every owned
 * purchase to PaymentManager.purchase, so a purchase whose verification by the server never
 * finished (the app was closed, the network lost) is verified now. Then it stops.
 */
public class UnfinishedPurchaseCheckerService extends Service {
    private Checkout checkout;

    public static void start(Context context) {
        context.startService(new Intent(context, UnfinishedPurchaseCheckerService.class));
    }

    private final Inventory.Listener inventoryListener = new Inventory.Listener() {
        @Override
        public void onLoaded(Inventory.Products products) {
            for (Inventory.Product product : products) {
                for (Purchase purchase : product.getPurchases()) {
                    if (purchase.state == Purchase.State.PURCHASED) {
                        App.getPayment().purchase(purchase);
                    }
                }
            }
            stopSelf();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (checkout == null) {
            checkout = Checkout.forService(this, App.getPayment().billingHelper, PaymentManager.inventoryConfig);
            checkout.start();
            checkout.loadInventory().whenLoaded(inventoryListener);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (checkout != null) {
            checkout.stop();
        }
        super.onDestroy();
    }
}
