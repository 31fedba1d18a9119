/*
 * Creates an account from an email and password. submit validates both fields, hides the form
 * behind a progress bar and calls register on the auth object from App. The reply comes as a bus
 * event. LoginSucceeded ends the screen with RESULT_OK, and StatusCode restores the form with a
 * message chosen by its code. A terms-of-use link is built from the agreement text by turning its
 * '#'-marked part into a clickable span. When LoginActivity started this screen, that RESULT_OK
 * makes the login screen close with RESULT_OK too.
 */
package sim.hidevpn.auth.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import sim.hidevpn.App;
import sim.hidevpn.R;
import sim.hidevpn.auth.AuthManager.LoginSucceeded;
import sim.hidevpn.auth.AuthManager.StatusCode;
import sim.hidevpn.ui.BaseToolbarActivity;
import sim.hidevpn.utils.EmailValidator;
import sim.hidevpn.utils.KeyboardUtils;
import sim.hidevpn.utils.LinkOpener;
import sim.hidevpn.utils.SimpleTextWatcher;

public class RegisterActivity extends BaseToolbarActivity {

    private TextInputLayout emailInputLayout;
    private TextInputLayout passwordInputLayout;

    private EditText emailEditText;
    private EditText passwordEditText;

    private View contentView;
    private ProgressBar progressBar;

    /**
     * Only the register button uses this listener. Any other id falls through without effect.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.registerButton: {
                    submit();
                    break;
                }
            }
        }
    };

    /**
     * This listener is set on the password field only, so Done there submits both fields.
     */
    private final TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                KeyboardUtils.hideKeyboard(RegisterActivity.this);
                submit();
                return true;
            }

            return false;
        }
    };

    private final TextWatcher emailWatcher = new SimpleTextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            emailInputLayout.setError(null);
        }
    };

    /**
     * Clears only the password error. The email error stays until the email changes.
     */
    private final TextWatcher passwordWatcher = new SimpleTextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            passwordInputLayout.setError(null);
        }
    };

    /**
     * RESULT_OK reaches the caller under requestCode once a LoginSucceeded event arrives.
     */
    public static void startForResult(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, RegisterActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, RegisterActivity.class);
        context.startActivity(intent);
    }

    private void submit() {
        // Leading and trailing spaces are dropped before validation and before the request.
        String email = emailEditText.getText().toString().trim();

        if (!EmailValidator.isValid(email)) {
            emailEditText.requestFocus();
            emailInputLayout.setError(getString(R.string.please_enter_a_valid_email_address));
            return;
        }

        // The password is read only after the email passes. A blank or all-space password is
        // refused here.
        String password = passwordEditText.getText().toString().trim();

        if (TextUtils.isEmpty(password)) {
            passwordEditText.requestFocus();
            passwordInputLayout.setError(getString(R.string.please_enter_your_password));
            return;
        }

        // The form returns through onRegisterFailedEvent or onResume.
        showProgress();
        App.getAuth().register(email, password);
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
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        contentView = findViewById(R.id.contentLayout);
        progressBar = findViewById(R.id.progressBar);
        emailInputLayout = findViewById(R.id.emailTextInputLayout);
        emailEditText = findViewById(R.id.emailEditText);
        passwordInputLayout = findViewById(R.id.passwordTextInputLayout);
        passwordEditText = findViewById(R.id.passwordEditText);
        passwordEditText.setOnEditorActionListener(editorActionListener);

        // The text between the '#' markers becomes a clickable link
        TextView textView = findViewById(R.id.licenseAgreementTextView);
        String str = textView.getText().toString();
        int firstMarker = str.indexOf("#");
        int lastMarker = str.lastIndexOf("#");
        // Example: in "Read #Terms# now" firstMarker is 5 and lastMarker is 11. After the markers
        // are removed, "Terms" spans 5 up to 10, which is lastMarker - 1. The range fits only when
        // the text holds exactly two '#'.
        if (firstMarker != -1 && lastMarker != -1) {
            SpannableString spannableString = new SpannableString(str.replace("#", ""));
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    LinkOpener.openTermsOfUse(RegisterActivity.this);
                }
            };
            spannableString.setSpan(clickableSpan, firstMarker, lastMarker - 1, 0);
            textView.setText(spannableString);
            // Without this movement method the span is drawn, but taps on it do nothing.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }

        findViewById(R.id.registerButton).setOnClickListener(clickListener);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Paired with onResume so that a field never holds the same watcher twice.
        emailEditText.removeTextChangedListener(emailWatcher);
        passwordEditText.removeTextChangedListener(passwordWatcher);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRegisterEvent(LoginSucceeded event) {
        // RESULT_OK is set before finish so that the caller's onActivityResult sees it.
        setResult(RESULT_OK);
        finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRegisterFailedEvent(StatusCode event) {
        // The form is restored before the message so that the error shows on a visible field.
        showForm();

        switch (event.code) {
            case 532: {
                emailEditText.requestFocus();
                emailInputLayout.setError(getString(R.string.username_exist));
                break;
            }
            // Both codes give the same message and move focus to the email field.
            case 530:
            case 531: {
                emailEditText.requestFocus();
                emailInputLayout.setError(getString(R.string.email_is_not_valid));
                break;
            } default: {
                // Unmatched codes get a generic message, and focus stays where it was.
                emailInputLayout.setError(getString(R.string.registration_failed));
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        emailEditText.addTextChangedListener(emailWatcher);
        passwordEditText.addTextChangedListener(passwordWatcher);

        // Returning here always shows the form, even while a request may still be waiting for an
        // answer.
        showForm();
    }
}
