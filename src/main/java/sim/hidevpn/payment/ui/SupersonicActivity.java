// Stand-in for the Supersonic offerwall and rewarded video, whose service is not part of this
// build (see AdStandInActivity).
package sim.hidevpn.payment.ui;

import android.content.Context;
import android.content.Intent;

public class SupersonicActivity extends AdStandInActivity {

    public static void startOfferwall(Context context) {
        start(context, false);
    }

    public static void startVideo(Context context) {
        start(context, true);
    }

    private static void start(Context context, boolean video) {
        Intent intent = new Intent(context, SupersonicActivity.class);
        intent.putExtra("video", video);
        context.startActivity(intent);
    }

    @Override
    protected String getAdName() {
        return getIntent().getBooleanExtra("video", false) ? "Supersonic video" : "Supersonic offerwall";
    }
}
