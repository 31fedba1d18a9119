/*
 * Keeps the support chat's state and sits between the API client and the screens. Requests go out
 * through App.getApiClient() with one shared callback. That callback stores each reply in a
 * Resource or the message list, then posts a marker event so listeners re-read state through the
 * getters. Outgoing texts queue in pendingSends and go out one at a time, each after the previous
 * one's acknowledgment or error reply. A PollTimer fetches messages on a fast interval while the
 * chat is shown and falls back to a slow one after onStop, and the unread count drives a single
 * notification.
 */
package sim.hidevpn.help;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import sim.hidevpn.App;
import sim.hidevpn.R;
import sim.hidevpn.help.model.ChatMessage;
import sim.hidevpn.help.model.Credentials;
import sim.hidevpn.help.model.Faq;
import sim.hidevpn.help.ui.ChatActivity;
import sim.hidevpn.utils.DeviceInfo;
import sim.hidevpn.utils.EventBusHelper;
import sim.hidevpn.utils.RepeatingTimer;
import sim.hidevpn.utils.Resource;
import sim.hidevpn.utils.ToastUtil;

public class ChatManager {

	/**
	 * Opens ChatActivity; FLAG_CANCEL_CURRENT replaces any earlier PendingIntent of the same kind.
	 */
	private final PendingIntent contentIntent;
	private final Context context;
	/**
	 * Bound to the looper of the thread that constructs the manager; the sent-ticket toast is
	 * posted through it.
	 */
	private final Handler handler;
	private final NotificationManager notificationManager;

	private final PollTimer pollTimer;

	/**
	 * Counts messages added while the chat is hidden; it becomes the notification count and is
	 * reset in onStart.
	 */
	private int unreadCount;
	/**
	 * True while the chat screen is shown (onStart to onStop): no unread count, no notification.
	 */
	private boolean chatVisible;
	/**
	 * Queue of texts to send, in order; the head is the one in flight and is removed on
	 * acknowledgment or error. Each check-then-send holds its lock so the size test and the send
	 * happen together.
	 */
	private List<String> pendingSends;
	/**
	 * Kept in arrival order; getMessages hands out this same list rather than a copy.
	 */
	private List<ChatMessage> messages;

	/**
	 * Load state is set through setLoading, setLoaded and setFailed, and the refresh methods read
	 * it back to decide whether to fetch.
	 */
	private Resource<Boolean> connectionState;
	private Resource<List<Faq>> faqs;
	private Resource<Credentials> credentials;

	/**
	 * One callback passed with every request; each method stores the reply first and then posts
	 * the matching event, so listeners see the updated state.
	 */
	private final ChatCallback callback = new ChatCallback() {

		@Override
		public void onConnectionStateFailed() {
			connectionState.setFailed();
			EventBusHelper.post(new ConnectionChanged());
		}

		public void onTicketFailed(int errorCode) {
			// The code is stored before setFailed so anything reading the failed state also finds
			// the code.
			credentials.errorCode = errorCode;
			credentials.setFailed();
			EventBusHelper.post(new TicketFailed());
		}

		public void onError(String message) {
			// The failed send leaves the queue as an acknowledged one does, or no later send goes out.
			onMessageAcknowledged();
			EventBusHelper.post(new ErrorEvent(message));
		}

		@Override
		public void onFaqsLoaded(List<Faq> faqs) {
			ChatManager.this.faqs.value = faqs;
			ChatManager.this.faqs.setLoaded();
			EventBusHelper.post(new FaqsChanged());
		}

		@Override
		public void onMessagesLoaded(List<ChatMessage> messages,
		                             List<String> commands) {
			// Polling resumes only once a fetch reply arrives here or in onMessagesFailed.
			pollTimer.start();
			for (final ChatMessage message : messages)
				addMessage(message);
			showUnreadNotification();
			// Each server command runs locally and its text result is sent back; for example,
			// "log" returns the log dump.
			for (String command : commands) {
				String result = CommandHandler.runCommand(command);
				App.getApiClient().sendCommandResult(command, result);
			}
		}

		@Override
		public void onConnectionChanged(boolean connected) {
			connectionState.value = connected;
			connectionState.setLoaded();
			EventBusHelper.post(new ConnectionChanged());
		}

		@Override
		public void onMessagesFailed() {
			pollTimer.start();
			EventBusHelper.post(new MessagesFailed());
		}

		@Override
		public void onMessageAcknowledged() {
			synchronized (pendingSends) {
				// Drops the acknowledged head; if more texts wait, the new head is sent with this
				// same callback, so the chain continues until the queue is empty.
				pendingSends.remove(0);
				if (pendingSends.size() > 0)
					App.getApiClient().sendMessage(pendingSends.get(0), this);
			}
		}

		@Override
		public void onTicketSent() {
			credentials.reset();
			EventBusHelper.post(new TicketSent());
			// The toast is posted to the handler's thread instead of being shown from the
			// callback.
			handler.post(ToastUtil.makeToastRunnable(context, R.string.message_sent, Toast.LENGTH_SHORT));
		}

		@Override
		public void onFaqsFailed() {
			faqs.setFailed();
			EventBusHelper.post(new FaqsChanged());
		}
	};

	public ChatManager(Context context) {
		this.context = context;
		handler = new Handler();
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, ChatActivity.class),
				PendingIntent.FLAG_CANCEL_CURRENT);

		pollTimer = new PollTimer();
		pendingSends = Collections.synchronizedList(new LinkedList<String>());
		messages = new LinkedList<>();
		connectionState = new Resource<>();
		faqs = new Resource<>();
		credentials = new Resource<>();
	}

	/**
	 * Posts or replaces the single support notification. With a count of 0 or 1 it shows the
	 * message text; otherwise it shows the new_messages string, a colon and the count. For
	 * example, a count of 3 gives that string followed by 3, with badge number 3.
	 */
	public void showNotification(String message, int count) {
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setSmallIcon(R.drawable.ic_stat_notification);
		builder.setAutoCancel(true);
		builder.setTicker(String.format("%s: %s", context.getString(R.string.support), message));
		builder.setContentTitle(context.getString(R.string.hideman_support));
		if (count < 2) {
			builder.setContentText(message);
		} else {
			builder.setContentText(String.format("%s: %s", context.getString(R.string.new_messages), count));
			builder.setNumber(count);
			builder.setContentInfo(String.valueOf(count));
		}
		builder.setContentIntent(contentIntent);
		builder.setWhen(System.currentTimeMillis());
		builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
		Notification notification = builder.build();
		// cancelNotification uses the same id, so each call replaces the previous notification.
		notificationManager.notify(1946, notification);
	}

	/**
	 * Appends the message, updating grouping and the unread count, and posts MessageAdded. For
	 * example, support, support, then own marks only the second message as grouped.
	 */
	private void addMessage(ChatMessage message) {
		int size = messages.size();
		// A message following one from the same side is grouped under it
		if (size > 0)
			if (message.fromSupport == messages.get(size - 1).fromSupport)
				message.markGrouped();
		// Only counted while the chat is not shown; onStart resets the count to zero.
		if (!chatVisible)
			unreadCount++;
		messages.add(message);
		EventBusHelper.post(new MessageAdded());
	}

	/**
	 * Uses the latest message's text; callers invoke it once per batch, so several new messages
	 * produce one notification carrying their count.
	 */
	private void showUnreadNotification() {
		if (!chatVisible && unreadCount > 0)
			showNotification(messages.get(messages.size() - 1).text, unreadCount);
	}

	private void cancelNotification() {
		notificationManager.cancel(1946);
	}

	public List<ChatMessage> getMessages() {
		return messages;
	}

	/**
	 * The own message appears locally at once. The network send starts only if the queue was
	 * empty; otherwise onMessageAcknowledged sends it later. For example, three quick sends put
	 * the first in flight and hold the other two.
	 */
	public void sendMessage(String message) {
		addMessage(ChatMessage.ofOwn(message));
		showUnreadNotification();
		synchronized (pendingSends) {
			pendingSends.add(message);
			if (pendingSends.size() == 1)
				App.getApiClient().sendMessage(pendingSends.get(0), callback);
		}
	}

	/**
	 * Stores the entered email and text in the loading state before the request, so screens can
	 * show them until onTicketSent or onTicketFailed runs.
	 */
	public void sendTicket(String email, String message) {
		credentials.value = new Credentials(email, message);
		credentials.setLoading();
		App.getApiClient().openTicket(DeviceInfo.describe(), email, message, callback);
	}

	/**
	 * Unless forced, a fetch starts only when the state is empty or the last fetch failed.
	 */
	public void refreshConnection(boolean force) {
		if (force || connectionState.isEmpty() || connectionState.isFailed()) {
			connectionState.setLoading();
			App.getApiClient().fetchConnectionState(callback);
                }
	}

	public Resource<Boolean> getConnectionState() {
		return connectionState;
	}

	/**
	 * Same rule as refreshConnection: a forced, empty or failed state triggers a fetch.
	 */
	public void refreshFaqs(boolean force) {
		if (force || faqs.isEmpty() || faqs.isFailed()) {
			faqs.setLoading();
			App.getApiClient().fetchFaqs(callback);
        }
	}

	public Resource<List<Faq>> getFaqs() {
		return faqs;
	}

	public Resource<Credentials> getCredentials() {
		return credentials;
	}

	public void onStart() {
		chatVisible = true;
		// Fetch at once, then poll every 5 s until onStop.
		App.getApiClient().fetchMessages(callback);
		pollTimer.restartFast();
		unreadCount = 0;
		cancelNotification();
	}

	/**
	 * Keeps the fast interval for a while: restartSlow allows seven more 5 s ticks before the
	 * interval returns to 300000 ms.
	 */
	public void onStop() {
		chatVisible = false;
		pollTimer.restartSlow();
	}

	/**
	 * Polls for messages; remainingTicks counts the fast ticks left, and -1 means fast with no
	 * limit.
	 */
	private class PollTimer extends RepeatingTimer {

		private int remainingTicks;

		protected PollTimer() {
			// Starts on the slow interval of 300000 ms, which is five minutes.
			super(300000);
		}

		private void restartFast() {
			// On each tick -1 is decremented away from zero, so the countdown never ends while the
			// chat is shown.
			remainingTicks = -1;
			setInterval(5000);
		}

		private void restartSlow() {
			// Ticks see the values 6, 5 … 0, and the seventh tick switches back to the slow
			// interval.
			remainingTicks = 6;
		}

		// Fetches new messages; once the countdown reaches zero, polling falls back to the slow interval
		@Override
		protected void notifyTick() {
			// Stopped before every fetch, so a reply that comes back at once still restarts the
			// timer; the next tick only follows a reply.
			stop();
			App.getApiClient().fetchMessages(callback);
			if (remainingTicks-- == 0)
				setInterval(300000);
		}
	}

	/**
	 * Marker events carry no data except ErrorEvent; subscribers read state through the getters.
	 */
	public static class MessagesFailed {
	}

	public static class ConnectionChanged {
	}

	public static class FaqsChanged {
	}

	public static class MessageAdded {
	}

	public static class TicketSent {
	}

	public static class ErrorEvent {
		public final String message;

		public ErrorEvent(String message) {
			this.message = message;
		}
	}

	public static class TicketFailed {
	}
}
