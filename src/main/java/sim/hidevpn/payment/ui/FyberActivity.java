// Stand-in for the Fyber offerwall, whose service is not part of this build (see
// AdStandInActivity).
package sim.hidevpn.payment.ui;

import android.content.Context;
import android.content.Intent;

public class FyberActivity extends AdStandInActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, FyberActivity.class));
    }

    @Override
    protected String getAdName() {
        return "Fyber offerwall";
    }
}
