// Stand-in for the ad networks' full-screen ads and offerwalls, whose services are not part of
// this build: a plain screen that names what it stands in for and closes when the user closes it.
package sim.hidevpn.payment.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import sim.hidevpn.R;
import sim.hidevpn.ui.BaseActivity;

public abstract class AdStandInActivity extends BaseActivity {

    private final View.OnClickListener closeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onAdClosed();
        }
    };

    /**
     * The ad or offerwall this screen stands in for, as shown to the user.
     */
    protected abstract String getAdName();

    protected void onAdClosed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad_stand_in);
        setTitle(getAdName());

        ((TextView) findViewById(R.id.adNameTextView)).setText(getAdName());
        findViewById(R.id.closeButton).setOnClickListener(closeListener);
    }

    @Override
    public void onBackPressed() {
        onAdClosed();
    }
}
