package sim.hidevpn.payment.model;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * A way to pay, listed by PaymentMethodFragment. The id picks the screen that follows.
 */
public class PaymentMethod {
    public final int id;
    public final String type;
    public final String name;

    public PaymentMethod(int id, String type, String name) {
        this.id = id;
        this.type = type;
        this.name = name;
    }

    public Bitmap getIcon(Context context) {
        return Advertiser.loadIcon(context, type);
    }
}
