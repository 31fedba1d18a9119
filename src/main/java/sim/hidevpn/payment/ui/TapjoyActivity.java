// Stand-in for the Tapjoy offerwall, whose service is not part of this build (see
// AdStandInActivity).
package sim.hidevpn.payment.ui;

import android.content.Context;
import android.content.Intent;

public class TapjoyActivity extends AdStandInActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, TapjoyActivity.class));
    }

    @Override
    protected String getAdName() {
        return "Tapjoy offerwall";
    }
}
