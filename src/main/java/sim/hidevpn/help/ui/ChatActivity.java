/*
 * Runs the support chat screen: it lists the messages held by App.getHelp(), sends the trimmed
 * typed text, and keeps an unsent draft in Settings. onResume starts the help component, reloads
 * the list and restores the draft, and onPause stops it and saves the draft. EventBus events
 * handled on the main thread either refresh the list or show a network toast. An ErrorEvent also
 * puts its message text back into the input.
 */
package sim.hidevpn.help.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import sim.hidevpn.App;
import sim.hidevpn.R;
import sim.hidevpn.help.ChatManager;
import sim.hidevpn.help.adapter.MessageAdapter;
import sim.hidevpn.settings.Settings;
import sim.hidevpn.ui.BaseToolbarActivity;
import sim.hidevpn.utils.EditTextHelper;
import sim.hidevpn.utils.SimpleTextWatcher;

public class ChatActivity extends BaseToolbarActivity {

    private RecyclerView messageList;
    private MessageAdapter adapter;
    private ImageView sendButton;
    private EditText messageInput;

    /**
     * Started for a result with request code 0, unlike the ticket form's 6512.
     */
    public static void start(Activity activity) {
        activity.startActivityForResult(new Intent(activity, ChatActivity.class), 0);
    }

    private final View.OnClickListener sendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.sendButton:
                    sendMessage();
                    break;
            }
        }
    };

    private final SimpleTextWatcher messageWatcher = new SimpleTextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            // Enables the send button only when a non-blank character remains after trimming, so "
            // " keeps it disabled. Alpha 76 of 255, about 30% opaque, gives the disabled look.
            if (s.toString().trim().length() > 0) {
                sendButton.setEnabled(true);
                sendButton.getDrawable().setAlpha(255);
            } else {
                sendButton.setEnabled(false);
                sendButton.getDrawable().setAlpha(76);
            }
        }
    };

    private void sendMessage() {
        String message = messageInput.getText().toString().trim();
        if (message.length() > 0) {
            // The field is cleared before sending, which runs the watcher and disables the button.
            // Blank input has already been ignored by the check above.
            messageInput.setText("");
            App.getHelp().sendMessage(message);
        }
    }

    private void refreshMessages() {
        adapter.setMessages(App.getHelp().getMessages());
        messageList.scrollToPosition(adapter.getItemCount() - 1);
    }

    private void saveDraft() {
        Settings.putString("sim.hidevpn.chat_message", messageInput.getText().toString().trim());
    }

    private void restoreDraft() {
        String msg = Settings.getString("sim.hidevpn.chat_message", null);
        // With no stored draft, the null default leaves the field empty. setText also runs the
        // watcher, so the send button matches the restored text.
        messageInput.setText(msg);
        messageInput.setSelection(messageInput.getText().length());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        messageList = findViewById(R.id.recyclerView);
        adapter = new MessageAdapter(this);
        messageList.setAdapter(adapter);
        messageList.setLayoutManager(new LinearLayoutManager(this));
        messageList.setScrollContainer(true);
        sendButton = findViewById(R.id.sendButton);
        sendButton.setOnClickListener(sendClickListener);
        // This is only the initial state. The watcher sets the real one once text is set, as
        // restoreDraft does on each resume.
        sendButton.setEnabled(false);
        messageInput = findViewById(R.id.messageEditText);
        messageInput.addTextChangedListener(messageWatcher);
        messageInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Returning false leaves the editor action unconsumed, so the keyboard's action
                // key does not send a message.
                return false;
            }
        });

        messageInput.requestFocus();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ChatManager.MessageAdded event) {
        refreshMessages();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ChatManager.MessagesFailed event) {
        Toast.makeText(this, R.string.data_load_error_check_network, Toast.LENGTH_SHORT).show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ChatManager.ErrorEvent event) {
        Toast.makeText(this, R.string.data_load_error_check_network, Toast.LENGTH_SHORT).show();

        if (messageInput.getText().length() > 0) {
            // Example: event text "hello" with "more" already typed gives "hello", a newline, then
            // "more", so text typed since the error is kept.
            messageInput.setText(String.format("%s\n%s", event.message, messageInput.getText()));
        } else {
            messageInput.setText(event.message);
        }

        EditTextHelper.moveCursorToEnd(messageInput);
    }

    @Override
    protected void onPause() {
        super.onPause();

        App.getHelp().onStop();
        saveDraft();
    }

    @Override
    protected void onResume() {
        super.onResume();

        App.getHelp().onStart();
        refreshMessages();
        restoreDraft();
    }
}
