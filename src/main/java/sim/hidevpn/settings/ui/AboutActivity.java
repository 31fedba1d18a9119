/*
 * Shows an about screen: onCreate fills a version line and three link texts, then wires six text
 * views to one shared click listener, which picks the matching LinkOpener call by the tapped
 * view's id. A view wired to clickListener does nothing on tap unless its id is one of the six in
 * the switch.
 */
package sim.hidevpn.settings.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.View;
import android.widget.TextView;

import sim.hidevpn.R;
import sim.hidevpn.ui.BaseToolbarActivity;
import sim.hidevpn.utils.LinkOpener;

public class AboutActivity extends BaseToolbarActivity {
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.webView:
                    LinkOpener.openWebsite(AboutActivity.this);
                    break;
                case R.id.playMarketTextView:
                    LinkOpener.openAppPage(AboutActivity.this);
                    break;
                case R.id.emailTextView:
                    LinkOpener.sendFeedback(AboutActivity.this);
                    break;
                case R.id.termsOfUseTextView:
                    LinkOpener.openTermsOfUse(AboutActivity.this);
                    break;
                case R.id.refundPolicyTextView:
                    LinkOpener.openRefundPolicy(AboutActivity.this);
                    break;
                case R.id.privacyPolicyTextView:
                    LinkOpener.openPrivacyPolicy(AboutActivity.this);
                    break;
            }
        }
    };

    /**
     * The intent carries no flags or extras. Android requires FLAG_ACTIVITY_NEW_TASK when starting
     * from a context that is not an activity, and this method does not add it.
     */
    public static void start(Context context) {
        context.startActivity(new Intent(context, AboutActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        TextView versionTextView = findViewById(R.id.versionTextView);
        // Only the label comes from resources. The version and the value in parentheses are fixed
        // strings, so changing them means editing this line.
        versionTextView.setText(String.format("%s %s (%s)", getString(R.string.version), "5.1", "08.01.2017"));
        TextView webTextView = findViewById(R.id.webView);
        // The shown text of these three links is set in code, not in the layout. Tapping does not
        // read it, because each LinkOpener call receives only the activity.
        webTextView.setText(new SpannableString("https://www.vpn.example"));
        webTextView.setOnClickListener(clickListener);
        TextView playMarketTextView = findViewById(R.id.playMarketTextView);
        playMarketTextView.setText(new SpannableString("market://details?id=sim.hidevpn"));
        playMarketTextView.setOnClickListener(clickListener);
        TextView emailTextView = findViewById(R.id.emailTextView);
        emailTextView.setText(new SpannableString("support@vpn.example"));
        emailTextView.setOnClickListener(clickListener);
        TextView termsOfUseTextView = findViewById(R.id.termsOfUseTextView);
        // The three policy views keep the text from the layout, rewrapped as a SpannableString
        // with the same characters.
        termsOfUseTextView.setText(new SpannableString(termsOfUseTextView.getText().toString()));
        termsOfUseTextView.setOnClickListener(clickListener);
        TextView refundPolicyTextView = findViewById(R.id.refundPolicyTextView);
        refundPolicyTextView.setText(new SpannableString(refundPolicyTextView.getText().toString()));
        refundPolicyTextView.setOnClickListener(clickListener);
        TextView privacyPolicyTextView = findViewById(R.id.privacyPolicyTextView);
        privacyPolicyTextView.setText(new SpannableString(privacyPolicyTextView.getText().toString()));
        privacyPolicyTextView.setOnClickListener(clickListener);
    }
}
