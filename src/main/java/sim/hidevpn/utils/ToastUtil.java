/*
 * Shows toasts, either by handing back a Runnable for a string resource id that the caller must
 * run on a looper thread, or by posting straight to the main looper so that any thread can call
 * it.
 */
package sim.hidevpn.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastUtil {
    public static Runnable makeToastRunnable(final Context context, final int text, final int duration) {
        return new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, duration).show();
            }
        };
    }

    public static void showToast(final Context context, final String text, final int duration) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, duration).show();
            }
        });
    }
}
