/*
 * Asks the system for VPN consent before connecting. onCreate calls VpnService.prepare and
 * launches any non-null intent with request code 0. onActivityResult then calls connectNow on
 * approval or stopConnectorService otherwise, and finishes either way. A null intent means consent
 * is already held, and the activity finishes without calling either method.
 */
package sim.hidevpn.connection.ui;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import sim.hidevpn.App;
import sim.hidevpn.R;
import sim.hidevpn.ui.BaseToolbarActivity;

public class VpnServicePrepareActivity
        extends BaseToolbarActivity {
    public static void start(Context context) {
        Intent activityIntent = new Intent(context, VpnServicePrepareActivity.class);

        // NEW_TASK lets callers start this activity from a context that is not an activity.
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(activityIntent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 0, the consent request, changes the connection; finish runs for any
        // result.
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                App.getConnection().connectNow();
            } else {
                App.getConnection().stopConnectorService();
            }
        }

        finish();
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = VpnService.prepare(getApplicationContext());

        if (intent != null) {
            try {
                startActivityForResult(intent, 0);
            } catch (ActivityNotFoundException e) {
                if (!isFinishing()) {
                    new AlertDialog.Builder(this).setTitle(getString(R.string.error)).setMessage(getString(R.string
                            .not_support)).setPositiveButton(android.R.string.ok, null).create().show();
                }
            }
        } else {
            finish();
        }
    }
}
