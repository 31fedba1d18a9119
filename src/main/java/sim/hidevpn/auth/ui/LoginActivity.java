/*
 * Signs a user in with email and password. submit checks both fields, shows a progress bar and
 * calls login on the auth object from App. A TokenReceived bus event ends the screen with
 * RESULT_OK. An ErrorStatus event restores the form and puts a message on the field that the code
 * points to. Registration goes through RegisterActivity under request code 1601, and its RESULT_OK
 * is passed on as this screen's own result, which is what callers started through startForResult
 * receive.
 */
package sim.hidevpn.auth.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import sim.hidevpn.App;
import sim.hidevpn.R;
import sim.hidevpn.auth.AuthManager.ErrorStatus;
import sim.hidevpn.auth.AuthManager.TokenReceived;
import sim.hidevpn.ui.BaseToolbarActivity;
import sim.hidevpn.utils.EmailValidator;
import sim.hidevpn.utils.KeyboardUtils;
import sim.hidevpn.utils.LinkOpener;
import sim.hidevpn.utils.SimpleTextWatcher;

public class LoginActivity extends BaseToolbarActivity {

    private EditText emailEditText;
    private EditText passwordEditText;

    private View contentView;
    private View progressBar;
    private TextInputLayout emailInputLayout;
    private TextInputLayout passwordInputLayout;

    /**
     * One listener serves three views, picked by id. The forgot-password link opens a page instead
     * of a screen.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.forgotPasswordTextView: {
                    LinkOpener.openRecoverPage(LoginActivity.this);
                    break;
                }
                case R.id.loginButton: {
                    submit();
                    break;
                }
                case R.id.registerButton: {
                    // 1601 has to equal the code checked in onActivityResult.
                    RegisterActivity.startForResult(LoginActivity.this, 1601);
                    break;
                }
            }
        }
    };

    private final TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // This listener is attached only to the password field, so Done on the last field
            // submits the whole form.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                KeyboardUtils.hideKeyboard(LoginActivity.this);
                submit();
                return true;
            }
            return false;
        }
    };

    /**
     * Each field has its own watcher, so typing in one field clears only that field's error.
     */
    private final TextWatcher emailWatcher = new SimpleTextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            emailInputLayout.setError(null);
        }
    };

    private final TextWatcher passwordWatcher = new SimpleTextWatcher() {
        @Override
        public void onTextChanged(CharSequence text, int start, int before, int count) {
            passwordInputLayout.setError(null);
        }
    };

    /**
     * The result arrives in the caller's onActivityResult under requestCode. RESULT_OK means a
     * sign-in or a registration finished.
     */
    public static void startForResult(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, LoginActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * When started this way, no caller receives the result, though setResult still runs.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        context.startActivity(intent);
    }

    private void submit() {
        // The email is checked first. An invalid email stops the submit before the password is
        // read, so at most one error shows per submit.
        String email = emailEditText.getText().toString().trim();

        if (!EmailValidator.isValid(email)) {
            emailEditText.requestFocus();
            emailInputLayout.setError(getString(R.string.please_enter_a_valid_email_address));
            return;
        }

        // The password is trimmed as well, so a password of only spaces counts as empty and
        // surrounding spaces are not sent.
        String password = passwordEditText.getText().toString().trim();

        if (TextUtils.isEmpty(password)) {
            passwordEditText.requestFocus();
            passwordInputLayout.setError(getString(R.string.please_enter_your_password));
            return;
        }

        // The progress bar stays until an ErrorStatus event or onResume shows the form again.
        showProgress();
        App.getAuth().login(email, password);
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

        // Cancels and other request codes are ignored, which leaves the form open.
        if (resultCode != RESULT_OK || requestCode != 1601) {
            return;
        }

        // A registration signs in too, so a caller waiting on this screen gets RESULT_OK.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        contentView = findViewById(R.id.contentLayout);
        emailInputLayout = findViewById(R.id.emailTextInputLayout);
        emailEditText = findViewById(R.id.emailEditText);
        passwordInputLayout = findViewById(R.id.passwordTextInputLayout);
        passwordEditText = findViewById(R.id.passwordEditText);
        passwordEditText.setOnEditorActionListener(editorActionListener);

        findViewById(R.id.forgotPasswordTextView).setOnClickListener(clickListener);
        findViewById(R.id.loginButton).setOnClickListener(clickListener);
        findViewById(R.id.registerButton).setOnClickListener(clickListener);

        progressBar = findViewById(R.id.progressBar);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoginEvent(TokenReceived event) {
        // The result is set before finish so that the caller sees RESULT_OK.
        setResult(RESULT_OK);
        finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoginFailedEvent(ErrorStatus event) {
        // The form comes back first so that the message is visible.
        showForm();

        switch (event.code) {
            case 533: {
                emailEditText.requestFocus();
                emailInputLayout.setError(getString(R.string.user_not_found));
                break;
            }
            case 535: {
                // A password error goes to the password field. The other known codes mark the
                // email field.
                passwordEditText.requestFocus();
                passwordInputLayout.setError(getString(R.string.incorrect_password));
                break;
            }
            case 534: {
                emailEditText.requestFocus();
                emailInputLayout.setError(getString(R.string.your_account_banned));
                break;
            }
            default: {
                // Other codes fall back to a generic message on the email field and do not move
                // focus.
                emailInputLayout.setError(getString(R.string.sign_in_failed));
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Watchers are removed here and added again in onResume, so each field holds one copy at a
        // time.
        emailEditText.removeTextChangedListener(emailWatcher);
        passwordEditText.removeTextChangedListener(passwordWatcher);
    }

    @Override
    protected void onResume() {
        super.onResume();

        emailEditText.addTextChangedListener(emailWatcher);
        passwordEditText.addTextChangedListener(passwordWatcher);

        // Going back to this screen shows the form even if a request has not answered yet.
        showForm();
    }
}
