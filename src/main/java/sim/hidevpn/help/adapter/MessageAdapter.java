/*
 * Shows chat messages in a RecyclerView, one row per ChatMessage with its time, text and an
 * optional name header. setMessages swaps in a list and redraws every row, and a null list gives
 * zero rows. Binding reads each message's grouped flag and side to choose the header's visibility,
 * text and color.
 */
package sim.hidevpn.help.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import sim.hidevpn.R;
import sim.hidevpn.help.model.ChatMessage;

public class MessageAdapter extends RecyclerView.Adapter {

	private final LayoutInflater inflater;
	/**
	 * Resolved once from resources in the constructor: gray for own messages, blue for support
	 * messages.
	 */
	private final int selfColor;
	private final int otherColor;
	private List<ChatMessage> messages;

	public MessageAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		selfColor = android.support.v4.content.ContextCompat.getColor(context, R.color.gray);
		otherColor = android.support.v4.content.ContextCompat.getColor(context, R.color.blue);
	}

	@Override
	public int getItemCount() {
		return messages == null ? 0 : messages.size();
	}

	public MessageViewHolder createHolder(ViewGroup parent, int type) {
		return new MessageViewHolder(inflater.inflate(R.layout.view_chat_message, parent, false));
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindHolder((MessageViewHolder) holder, position);
    }

	public void setMessages(List<ChatMessage> messages) {
		// The adapter keeps the given list itself, so later additions to it appear only after a
		// notify call.
		this.messages = messages;
		notifyDataSetChanged();
	}

	public void bindHolder(MessageViewHolder holder, int position) {
		if (messages != null)
			holder.bind(messages.get(position));
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
		return createHolder(parent, type);
	}

	class MessageViewHolder extends RecyclerView.ViewHolder {

        private TextView usernameView;
        private TextView timeView;
        private TextView messageView;

        public MessageViewHolder(View view) {
            super(view);
            usernameView = view.findViewById(R.id.usernameTextView);
            timeView = view.findViewById(R.id.timeTextView);
            messageView = view.findViewById(R.id.messageTextView);
        }

		/**
		 * Sets every view on each bind because holders are reused; a grouped row must hide a
		 * header that an earlier row may have shown.
		 */
		private void bind(ChatMessage message) {
			// kk is the 24-hour hour from 1 to 24, so five past midnight shows as 24:05.
			timeView.setText(DateFormat.format("kk:mm", message.timestamp));
			messageView.setText(message.text);
			// Grouped messages hide the name header, so a run of messages from one side shows
			// a single name.
			if (message.isGrouped())
				usernameView.setVisibility(View.GONE);
			else {
				usernameView.setVisibility(View.VISIBLE);
				// fromSupport messages show the sender's username in blue; all others show the "you"
				// string in gray.
				if (message.fromSupport) {
					usernameView.setTextColor(otherColor);
					usernameView.setText(message.username);
				} else {
					usernameView.setTextColor(selfColor);
					usernameView.setText(R.string.you);
                }
            }
        }
	}
}
