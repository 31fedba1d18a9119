/*
 * Opens the app's outside destinations: store pages, mail drafts, site pages and share text. Most
 * go through openUri as an ACTION_VIEW intent handled by whichever app claims the scheme, while
 * the bonus and legal pages load inside WebViewActivity with a titled screen. When no app can
 * handle a view intent nothing happens and no error reaches the caller; only shareLink tells the
 * user, with a toast.
 */
package sim.hidevpn.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import sim.hidevpn.R;
import sim.hidevpn.payment.model.PaymentDetails;
import sim.hidevpn.ui.WebViewActivity;

public final class LinkOpener {
    private static final String TAG = LinkOpener.class.getSimpleName();

    private LinkOpener() {
    }

    public static void openInstallerPage(Context context) {
        openUri(context, "market://details?id=com.aed.tun.installer");
    }

    public static void emailBannedAccount(Context context, String accId) {
        // The account id is placed unescaped between %20-encoded spaces in the mailto subject, so
        // it must not contain characters that break the URI.
        openUri(context, "mailto:support@veilnet.example?subject=Account%20" + accId + "%20banned");
    }

    public static void openBonusPage(Context context, String accId, String key) {
        // accId and key become two path segments in that order, inserted by String.format without
        // any encoding.
        String url = String.format("https://www.veilnet.example/api/bonus/android/%s/%s", accId, key);
        WebViewActivity.start(context, url, context.getString(R.string.bonus_title));
    }

    public static void openPaypalRedirect(Context context, String accId, PaymentDetails details) {
        // The path segments are the account id, then the payment's sku, then its id; details must
        // not be null.
        String url = String.format("https://www.veilnet.example/index/redirect-paypal/%s/%s/%s", accId, details.sku, details.id);
        openUri(context, url);
    }

    public static void openAppPage(Context context) {
        openUri(context, "market://details?id=sim.hidevpn");
    }

    public static void openUri(Context context, String uri) {
        // market: URIs resolve only when a store app is installed; otherwise startActivity throws
        // ActivityNotFoundException, which is ignored here.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
        }
    }

    public static void openFreeAppPage(Context context) {
        openUri(context, "market://details?id=sim.hidevpn.free");
    }

    public static void sendFeedback(Context context) {
        openUri(context, "mailto:support@veilnet.example?subject=Veilnet%20Android%20feedback");
    }

    public static void openWebsite(Context context) {
        openUri(context, "https://www.veilnet.example");
    }

    public static void openRecoverPage(Context context) {
        openUri(context, "https://www.veilnet.example/index/recover/");
    }
    
    public static void openTermsOfUse(Context context) {
        WebViewActivity.start(context, "https://www.veilnet.example/docs/terms-of-use/android", context.getString(R.string.terms_of_use));
    }

    public static void openRefundPolicy(Context context) {
        WebViewActivity.start(context, "https://www.veilnet.example/docs/refund-policy/android", context.getString(R.string.refund_policy));
    }

    public static void openPrivacyPolicy(Context context) {
        WebViewActivity.start(context, "https://www.veilnet.example/docs/privacy-policy/android", context.getString(R.string.privacy_policy));
    }

    public static void shareLink(Context context) {
        try {
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            // The share link is passed as the format argument of the share_link_text resource, and
            // the chooser lets the user pick the target app each time.
            intent.putExtra(android.content.Intent.EXTRA_TEXT,
                    context.getString(R.string.share_link_text, "https://veil.example/share"));
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.share)));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(context, "Activity cannot be found to execute this action!", Toast.LENGTH_LONG).show();
        }
    }
}
