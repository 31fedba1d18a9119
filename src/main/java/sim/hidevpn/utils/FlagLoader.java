/*
 * Loads country flag bitmaps from the flags assets folder, named by country code plus .png,
 * returning null when the asset is missing or cannot be decoded.
 */
package sim.hidevpn.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

public final class FlagLoader {
    private static final String TAG = FlagLoader.class.getSimpleName();

    private FlagLoader() {
    }

    public static Bitmap loadFlag(Context context, String country) {
        // Null and NA map to the no_image asset, and two aliases are normalized: UK loads
        // flags/GB.png and USA loads flags/US.png; any other code is used as given.
        if (country == null || country.equals("NA")) {
            country = "no_image";
        } else {
            if (country.equals("UK")) {
                country = "GB";
            } else if (country.equals("USA")) {
                country = "US";
            }
        }

        return loadBitmap(context, "flags/" + country);
    }

    public static Bitmap loadBitmap(Context context, String fileName) {
        InputStream ins = null;
        Bitmap bitmap = null;
        try {
            ins = context.getAssets().open(fileName + ".png");
            bitmap = BitmapFactory.decodeStream(ins);
        } catch (Exception ignored) {
        } finally {
            IoUtils.closeQuietly(ins);
        }
        return bitmap;
    }
}
