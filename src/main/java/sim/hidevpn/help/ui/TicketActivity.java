/*
 * Collects an e-mail address and a message and submits them as a support ticket through
 * App.getHelp().sendTicket. The screen follows the state of App.getHelp().getCredentials(): EMPTY
 * and FAILED show the form, LOADING shows the progress bar, and LOADED closes the activity.
 * updateView runs on every resume, after a submit and on each TicketFailed event, while TicketSent
 * closes the activity directly. Unsent text is saved to Settings on pause and restored on resume.
 */
package sim.hidevpn.help.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import sim.hidevpn.App;
import sim.hidevpn.R;
import sim.hidevpn.help.ChatManager;
import sim.hidevpn.help.model.Credentials;
import sim.hidevpn.settings.Settings;
import sim.hidevpn.ui.BaseToolbarActivity;
import sim.hidevpn.utils.EditTextHelper;
import sim.hidevpn.utils.EmailValidator;
import sim.hidevpn.utils.KeyboardUtils;
import sim.hidevpn.utils.Resource;
import sim.hidevpn.utils.SimpleTextWatcher;

public class TicketActivity extends BaseToolbarActivity {

    private View contentView;
    private TextInputLayout emailLayout;
    private EditText emailInput;
    private EditText messageInput;
    private TextInputLayout messageLayout;
    private View progressBar;

    public static void start(Activity activity) {
        // The request code is 6512. Both LOADED and TicketSent finish with RESULT_OK.
        activity.startActivityForResult(new Intent(activity, TicketActivity.class), 6512);
    }

    /**
     * Attached only to the message field. The keyboard's Done action hides the keyboard and
     * submits, and any other action is left unconsumed.
     */
    private final TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
            boolean handled = false;
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                KeyboardUtils.hideKeyboard(TicketActivity.this);
                submit();
                handled = true;
            }

            return handled;
        }
    };

    /**
     * Each of the two watchers clears its own field's error on any edit, so a shown error lasts
     * only until the user changes that field.
     */
    private final TextWatcher emailWatcher = new SimpleTextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            emailLayout.setError(null);
        }
    };

    private final TextWatcher messageWatcher = new SimpleTextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            messageLayout.setError(null);
        }
    };

    private void updateView() {
        Resource<Credentials> credResource = App.getHelp().getCredentials();
        switch (credResource.getState()) {
            case EMPTY: {
                contentView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                break;
            }
            case LOADING: {
                contentView.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                break;
            }
            case LOADED: {
                // A credentials state that is already LOADED when the screen resumes closes it at
                // once, before the form is shown.
                setResult(RESULT_OK);
                finish();
                break;
            }
            case FAILED: {
                contentView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                // submit() cleared both fields, so a failure refills them from the values held in
                // the resource, and this branch expects that value to be present. The text is set
                // before setError because setText runs the attached watchers, which would
                // otherwise clear the error at once.
                emailInput.setText(credResource.value.email);
                messageInput.setText(credResource.value.message);
                // 547: the server rejected the e-mail address
                if (credResource.errorCode == 547) {
                    emailLayout.setError(getString(R.string.email_is_not_valid));
                    EditTextHelper.moveCursorToEnd(emailInput);
                } else {
                    Toast.makeText(this, R.string.data_load_error_check_network, Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }
    }

    private void submit() {
        String emailText = emailInput.getText().toString().trim();
        String messageText = messageInput.getText().toString().trim();

        // Only the first failing check is reported, in this order: empty e-mail, invalid e-mail,
        // then a message under 10 characters after trimming. For example, "too short" has 9
        // characters and gets the too-short error.
        if (emailText.length() == 0) {
            emailLayout.setError(getString(R.string.email_must_be_filled));
            EditTextHelper.moveCursorToEnd(emailInput);
        } else if (!EmailValidator.isValid(emailText)) {
            emailLayout.setError(getString(R.string.email_is_not_valid));
            EditTextHelper.moveCursorToEnd(emailInput);
        } else if (messageText.length() < 10) {
            messageLayout.setError(getString(R.string.message_is_too_short));
            EditTextHelper.moveCursorToEnd(messageInput);
        }
        else {
            KeyboardUtils.hideKeyboard(this);

            contentView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);

            // Clearing the fields before sending means a draft saved on a later pause is empty. If
            // sending fails, the FAILED branch of updateView puts the text back.
            emailInput.setText("");
            messageInput.setText("");
            App.getHelp().sendTicket(emailText, messageText);
            // Updates the view right after sendTicket(), so a state that is already set shows at once.
            // Later changes arrive through TicketFailed.
            updateView();
        }
    }

    private void saveDraft() {
        Settings.putString("sim.hidevpn.ticket_email", emailInput.getText().toString().trim());
        Settings.putString("sim.hidevpn.ticket_message", messageInput.getText().toString().trim());
    }

    private void restoreDraft() {
        // A missing key gives null, which leaves that field empty. The cursor is placed at the end
        // of each restored text.
        String text = Settings.getString("sim.hidevpn.ticket_email", null);
        emailInput.setText(text);
        emailInput.setSelection(emailInput.getText().length());
        text = Settings.getString("sim.hidevpn.ticket_message", null);
        messageInput.setText(text);
        messageInput.setSelection(messageInput.getText().length());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ticket);

        contentView = findViewById(R.id.contentLayout);
        emailLayout = findViewById(R.id.emailTextInputLayout);
        emailInput = findViewById(R.id.emailEditText);
        messageLayout = findViewById(R.id.messageTextInputLayout);
        messageInput = findViewById(R.id.messageEditText);
        // The text watchers are attached in onResume, after the draft is restored, rather than
        // here.
        messageInput.setOnEditorActionListener(editorActionListener);
        progressBar = findViewById(R.id.progressBar);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.ticket, menu);
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ChatManager.TicketSent event) {
        setResult(RESULT_OK);
        finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ChatManager.TicketFailed event) {
        updateView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The send item runs the same validation and submit as the keyboard's Done action.
            // Every other item goes to the superclass.
            case R.id.menuSend:
                submit();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The watchers are detached before the draft is saved and re-attached in onResume only
        // after restoreDraft. Restoring the text therefore does not run them and clear an error.
        emailInput.removeTextChangedListener(emailWatcher);
        messageInput.removeTextChangedListener(messageWatcher);
        saveDraft();
    }

    @Override
    protected void onResume() {
        super.onResume();

        restoreDraft();
        emailInput.addTextChangedListener(emailWatcher);
        messageInput.addTextChangedListener(messageWatcher);
        // updateView runs last, so a FAILED state refills the fields over the restored draft and a
        // LOADED state closes the screen.
        updateView();
    }
}
