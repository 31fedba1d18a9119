package sim.hidevpn.auth.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import sim.hidevpn.App;
import sim.hidevpn.R;
import sim.hidevpn.ui.BaseActivity;
import sim.hidevpn.utils.LinkOpener;

/**
 * Opened on AuthManager.TokenReset: the server refuses this account. The support button drafts a
 * mail about the banned account.
 */
public class BannedActivity extends BaseActivity {

    /**
     * SINGLE_TOP keeps a repeated TokenReset, which this screen also receives, from stacking copies.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, BannedActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_banned);
        findViewById(R.id.supportButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LinkOpener.emailBannedAccount(BannedActivity.this, App.getAuth().getUsername());
            }
        });
    }
}
