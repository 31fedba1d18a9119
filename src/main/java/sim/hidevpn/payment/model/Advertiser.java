package sim.hidevpn.payment.model;

import android.content.Context;
import android.graphics.Bitmap;

import sim.hidevpn.utils.FlagLoader;

/**
 * An offer source, listed by AdvertiserFragment. The id picks the screen that opens.
 */
public class Advertiser {
    public final int id;
    public final String type;
    public final String name;

    public Advertiser(int id, String type, String name) {
        this.id = id;
        this.type = type;
        this.name = name;
    }

    public Bitmap getIcon(Context context) {
        return loadIcon(context, type);
    }

    /**
     * Reads assets/payment/<type>.png; a type without its own icon gets payment/default.png.
     */
    static Bitmap loadIcon(Context context, String type) {
        Bitmap icon = FlagLoader.loadBitmap(context, "payment/" + type);
        return icon != null ? icon : FlagLoader.loadBitmap(context, "payment/default");
    }
}
