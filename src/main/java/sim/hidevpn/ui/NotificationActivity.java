/*
 * Intermediate screen for notification taps. The PendingIntent opens this activity, which starts
 * StarterActivity only when it is the sole activity in its task, then finishes at once in either
 * case.
 */
package sim.hidevpn.ui;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class NotificationActivity extends Activity {

    public static PendingIntent createPendingIntent(Context context) {
        Intent intent = new Intent(context, NotificationActivity.class);
        // NO_HISTORY keeps this screen off the back stack once the user leaves it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(context, 0, intent, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts the app only when no other screen of it is open
        if (isTaskRoot()) {
            StarterActivity.start(this);
        }
        finish();
    }
}
