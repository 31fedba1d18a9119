package sim.hidevpn.auth.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import sim.hidevpn.R;
import sim.hidevpn.ui.BaseActivity;

/**
 * Opened on AuthManager.RequestFailed: the device could not be registered. OK closes it, and the
 * screen below (StarterActivity) tries again when it resumes.
 */
public class RegisterUnavailableActivity extends BaseActivity {

    /**
     * SINGLE_TOP keeps a repeated RequestFailed, which this screen also receives, from stacking
     * copies.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, RegisterUnavailableActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_unavailable);
        findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
