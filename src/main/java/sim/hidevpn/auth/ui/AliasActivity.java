/*
 * Collects an email address, checks it locally, then hands it to the auth object from App through
 * sendCode and waits behind a progress bar for a bus event. A TokenCleared event closes the
 * screen. An ErrorCode event brings the form back with a message chosen by the event's code. Users
 * who already have an account go to LoginActivity under request code 1554, and its RESULT_OK ends
 * this screen the same way. Both ways out open SubscriptionSelectActivity when a payment method id
 * other than -1 was passed in.
 */
package sim.hidevpn.auth.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import sim.hidevpn.App;
import sim.hidevpn.R;
import sim.hidevpn.auth.AuthManager.ErrorCode;
import sim.hidevpn.auth.AuthManager.TokenCleared;
import sim.hidevpn.payment.ui.SubscriptionSelectActivity;
import sim.hidevpn.ui.BaseToolbarActivity;
import sim.hidevpn.utils.EmailValidator;
import sim.hidevpn.utils.KeyboardUtils;
import sim.hidevpn.utils.LinkOpener;
import sim.hidevpn.utils.SimpleTextWatcher;

public class AliasActivity extends BaseToolbarActivity {

    private EditText emailEditText;

    private View contentView;
    private View progressBar;
    private TextInputLayout emailInputLayout;

    /**
     * Id that is forwarded to SubscriptionSelectActivity when this screen closes. The value -1
     * stops that screen from opening. It is read once, in onCreate.
     */
    private int paymentMethodId;

    /**
     * The continue and have-account buttons share this listener and are told apart by view id. Any
     * other id does nothing.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.continueButton: {
                    submitEmail();
                    break;
                }
                case R.id.haveAccountButton: {
                    // 1554 must match the check in onActivityResult, or the login result is
                    // ignored and this screen stays open.
                    LoginActivity.startForResult(AliasActivity.this, 1554);
                    break;
                }
            }
        }
    };

    private final TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Only the Done action submits. Returning false for other actions lets the editor
            // handle them as usual.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                KeyboardUtils.hideKeyboard(AliasActivity.this);
                submitEmail();
                return true;
            }

            return false;
        }
    };

    /**
     * Clears a shown error as soon as the text changes, so a message from validation or from the
     * server lasts only until the next edit.
     */
    private final TextWatcher emailWatcher = new SimpleTextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            emailInputLayout.setError(null);
        }
    };

    /**
     * The id travels as an intent extra and is read back in onCreate, so an intent from here
     * always carries it.
     */
    public static void start(Context context, int paymentMethodId) {
        Intent intent = new Intent(context, AliasActivity.class);
        intent.putExtra("payment_method_id", paymentMethodId);
        context.startActivity(intent);
    }

    private void submitEmail() {
        // Surrounding spaces are stripped, so the address is checked and sent without them.
        String email = emailEditText.getText().toString().trim();

        // When the address is invalid, nothing is sent and the form stays visible.
        if (!EmailValidator.isValid(email)) {
            emailEditText.requestFocus();
            emailInputLayout.setError(getString(R.string.please_enter_a_valid_email_address));
            return;
        }

        // The form is hidden before the request and comes back only through onAliasFailedEvent or
        // onResume.
        showProgress();
        App.getAuth().sendCode(email);
    }

    private void showProgress() {
        KeyboardUtils.hideKeyboard(this);
        contentView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void showForm() {
        contentView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful result for the 1554 request counts, so a cancel leaves the screen
        // open. finish() does not stop this method, so the subscription screen is still started
        // from this activity.
        if (resultCode == RESULT_OK && requestCode == 1554) {
            finish();
            if (paymentMethodId != -1) {
                SubscriptionSelectActivity.start(this, paymentMethodId);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAliasEvent(TokenCleared event) {
        // Takes the same exit as a successful login in onActivityResult.
        finish();
        if (paymentMethodId != -1) {
            SubscriptionSelectActivity.start(this, paymentMethodId);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAliasFailedEvent(ErrorCode event) {
        // The form is restored first so that the error is visible.
        showForm();

        switch (event.code) {
            case 532: {
                emailEditText.requestFocus();
                emailInputLayout.setError(getString(R.string.username_exist));
                break;
            }
            case 530: {
                emailEditText.requestFocus();
                emailInputLayout.setError(getString(R.string.please_enter_a_valid_email_address));
                break;
            }
            case 531: {
                emailEditText.requestFocus();
                emailInputLayout.setError(getString(R.string.email_is_denied));
                break;
            }
            case 538: {
                emailEditText.requestFocus();
                emailInputLayout.setError(getString(R.string.you_already_registered));
                break;
            } default: {
                emailInputLayout.setError(getString(R.string.registration_failed));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The -1 default applies when extras exist but lack the key.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            paymentMethodId = extras.getInt("payment_method_id", -1);
        }
        setContentView(R.layout.activity_alias);
        contentView = findViewById(R.id.contentLayout);
        emailInputLayout = findViewById(R.id.emailTextInputLayout);
        emailEditText = findViewById(R.id.emailEditText);
        emailEditText.setOnEditorActionListener(editorActionListener);

        // The text between the '#' markers becomes a clickable link
        TextView textView = findViewById(R.id.licenseAgreementTextView);
        String str = textView.getText().toString();
        int firstMarker = str.indexOf("#");
        int lastMarker = str.lastIndexOf("#");
        // The link range is correct only when the text holds exactly two '#'. With more, the
        // markers in between shift the text too.
        if (firstMarker != -1 && lastMarker != -1) {
            SpannableString spannableString = new SpannableString(str.replace("#", ""));
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    LinkOpener.openTermsOfUse(AliasActivity.this);
                }
            };
            // Indexes refer to the text before the markers are removed. For "ab#cd#ef", firstMarker is
            // 2 and lastMarker is 5. In "abcdef" the link "cd" covers 2 up to 4 (end exclusive), and 4
            // is lastMarker - 1.
            spannableString.setSpan(clickableSpan, firstMarker, lastMarker - 1, 0);
            textView.setText(spannableString);
            // LinkMovementMethod is what makes the ClickableSpan respond to taps. Without it, taps
            // on the span do nothing.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }

        findViewById(R.id.continueButton).setOnClickListener(clickListener);
        findViewById(R.id.haveAccountButton).setOnClickListener(clickListener);

        progressBar = findViewById(R.id.progressBar);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with onResume. Without this removal, each resume would add the same watcher
        // again.
        emailEditText.removeTextChangedListener(emailWatcher);
    }

    @Override
    protected void onResume() {
        super.onResume();
        emailEditText.addTextChangedListener(emailWatcher);
        // Returning to this screen always shows the form, even if a reply to a request is still
        // due.
        showForm();
    }
}
