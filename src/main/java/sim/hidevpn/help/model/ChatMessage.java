package sim.hidevpn.help.model;

import java.util.Date;

/**
 * Timestamp is the local creation time; grouped is the only field that changes.
 */
public class ChatMessage {

	public final String username;
	public final boolean fromSupport;
	public final String text;
	public final Date timestamp;
	private boolean grouped;

	private ChatMessage(String username, boolean fromSupport, String message) {
		this.username = username;
		this.fromSupport = fromSupport;
		this.text = message;
		this.timestamp = new Date();
	}

	/**
	 * No username; fromSupport is false.
	 */
	public static ChatMessage ofOwn(String message) {
		return new ChatMessage(null, false, message);
	}

	public static ChatMessage ofSupport(String username, String message) {
		return new ChatMessage(username, true, message);
	}

	public boolean isGrouped() {
		return grouped;
	}

	public void markGrouped() {
		grouped = true;
	}
}
