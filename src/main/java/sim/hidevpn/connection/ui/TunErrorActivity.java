/*
 * Error screen that shows the exception message start passes in the exception_message extra, with
 * a button that opens the installer page through LinkOpener.
 */
package sim.hidevpn.connection.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import sim.hidevpn.R;
import sim.hidevpn.ui.BaseToolbarActivity;
import sim.hidevpn.utils.LinkOpener;

public class TunErrorActivity extends BaseToolbarActivity {
    private final View.OnClickListener installButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LinkOpener.openInstallerPage(TunErrorActivity.this);
        }
    };

    public static void start(Context context, String exceptionMessage) {
        Intent intent = new Intent(context, TunErrorActivity.class);

        // setFlags replaces any earlier flags with NO_HISTORY, which drops this screen from the
        // back stack once the user leaves it. NEW_TASK is then added so start works from a context
        // that is not an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("exception_message", exceptionMessage);

        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tun_error);
        TextView textViewException = findViewById(R.id.textExceptionMessage);
        textViewException.setText(getIntent().getStringExtra("exception_message"));
        findViewById(R.id.buttonInstallTun).setOnClickListener(installButtonListener);
    }
}
