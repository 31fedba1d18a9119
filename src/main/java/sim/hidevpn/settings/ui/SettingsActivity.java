/*
 * Hosts the settings screen; it only inflates its layout, and start launches it with a plain
 * intent.
 */
package sim.hidevpn.settings.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import sim.hidevpn.R;
import sim.hidevpn.ui.BaseToolbarActivity;

public class SettingsActivity extends BaseToolbarActivity {
    public static void start(Context context) {
        context.startActivity(new Intent(context, SettingsActivity.class));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
    }
}
