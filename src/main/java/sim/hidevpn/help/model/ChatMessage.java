package sim.hidevpn.help.model;

import java.util.Date;

/**
 * Timestamp is the local creation time; read is the only field that changes.
 */
public class ChatMessage {

	public final String username;
	public final boolean fromUser;
	public final String text;
	public final Date timestamp;
	private boolean read;

	private ChatMessage(String username, boolean fromUser, String message) {
		this.username = username;
		this.fromUser = fromUser;
		this.text = message;
		this.timestamp = new Date();
	}

	/**
	 * No username; fromUser is false.
	 */
	public static ChatMessage ofSystem(String message) {
		return new ChatMessage(null, false, message);
	}

	public static ChatMessage ofUser(String username, String message) {
		return new ChatMessage(username, true, message);
	}

	public boolean isRead() {
		return read;
	}

	public void markRead() {
		read = true;
	}
}
