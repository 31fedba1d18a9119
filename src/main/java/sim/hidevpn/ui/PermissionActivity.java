/*
 * Blocks the app until READ_PHONE_STATE is granted. On creation it asks right away unless the
 * system says a rationale is due, in which case the user must press OK first. If the result is a
 * grant, the app restarts through StarterActivity. Once the system stops showing the dialog, OK is
 * rewired to open this app's page in system settings.
 */
package sim.hidevpn.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import sim.hidevpn.R;

public class PermissionActivity extends AppCompatActivity {

    public static void start(Context context) {
        Intent intent = new Intent(context, PermissionActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // CLEAR_TASK, available from Honeycomb, works with NEW_TASK to remove the task's other
        // activities, leaving this screen alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        context.startActivity(intent);
    }

    private static void openAppSettings(Activity activity) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The package: URI selects this app's details page in system settings.
        intent.setData(Uri.parse("package:" + activity.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // NO_HISTORY and EXCLUDE_FROM_RECENTS keep the settings page out of the back stack and the
        // recent-apps list once the user leaves it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        activity.startActivity(intent);
    }

    private static final String[] REQUIRED_PERMISSIONS = new String[] {Manifest.permission.READ_PHONE_STATE};
    private View okButton;

    private void requestPhoneStatePermission() {
        // The rationale check is true after an earlier denial, so the automatic request is skipped
        // and the screen waits for OK. It is false both before the first request and after a
        // permanent denial, and in the second case the request fails at once and the rewiring
        // branch below runs.
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
            // Request code 1 is the only code onRequestPermissionsResult handles.
            ActivityCompat.requestPermissions(this, REQUIRED_PERMISSIONS, 1);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission);

        okButton = findViewById(R.id.okButton);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ActivityCompat.requestPermissions(PermissionActivity.this, REQUIRED_PERMISSIONS, 1);
            }
        });

        requestPhoneStatePermission();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty result array means the request was interrupted, and it is treated as a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    finish();
                    // finish comes first so this screen does not stay under the new one, and the
                    // 0, 0 transition removes the switch animation.
                    StarterActivity.start(this);
                    overridePendingTransition(0, 0);
                } else if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
                    // The system no longer asks, so the button leads to the app settings
                    okButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The screen closes before settings open, so it is gone when the user
                            // returns.
                            finish();
                            openAppSettings(PermissionActivity.this);
                            overridePendingTransition(0, 0);
                        }
                    });
                } else {
                    requestPhoneStatePermission();
                }
                break;
        }
    }
}
