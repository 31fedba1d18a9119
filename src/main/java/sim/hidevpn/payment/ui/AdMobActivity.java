// Stand-in for the AdMob interstitial, whose service is not part of this build (see
// AdStandInActivity).
package sim.hidevpn.payment.ui;

import android.content.Context;
import android.content.Intent;

import sim.hidevpn.App;

public class AdMobActivity extends AdStandInActivity {

    /**
     * Started from ConnectionManager with the application context, hence a new task.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, AdMobActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected String getAdName() {
        return "AdMob";
    }

    /**
     * The connection waited for this ad (ConnectionManager.onAdMobResult) and is retried now.
     */
    @Override
    protected void onAdClosed() {
        App.getConnection().retry();
        finish();
    }
}
