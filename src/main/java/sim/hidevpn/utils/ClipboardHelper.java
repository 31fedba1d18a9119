/*
 * Copies plain text to the system clipboard, choosing the clipboard API by platform level and
 * reporting whether the copy went through.
 */
package sim.hidevpn.utils;

import android.content.ClipData;
import android.content.Context;
import android.os.Build;

public final class ClipboardHelper {
    private static final String TAG = ClipboardHelper.class.getSimpleName();

    private ClipboardHelper() {
    }

    /**
     * Copies text into clipboard.
     *
     * @param context context
     * @param label   clipboard item label
     * @param text    text to copy
     * @return {@code true} if successful
     */
    @SuppressWarnings("deprecation")
    public static boolean copyToClipboard(Context context, String label, String text) {
        boolean ok = false;
        // Before Honeycomb only the legacy text clipboard exists; it takes no label, so label is
        // dropped there and the copy is reported as successful.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(text);
            ok = true;
        } else {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText(label, text);
            // Any exception from setPrimaryClip is swallowed and leaves ok false, so callers learn
            // of a failed copy only through the return value.
            try {
                clipboard.setPrimaryClip(clip);
                ok = true;
            } catch (Exception ignored) {
            }
        }
        return ok;
    }
}
