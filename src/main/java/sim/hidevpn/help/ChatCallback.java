/*
 * Receives the results of support chat requests: success or failure for connection state, tickets,
 * FAQs, message fetches and sends, plus error message reports.
 */
package sim.hidevpn.help;

import java.util.List;

import sim.hidevpn.api.RequestTag;
import sim.hidevpn.help.model.ChatMessage;
import sim.hidevpn.help.model.Faq;

public interface ChatCallback extends RequestTag {

	void onConnectionStateFailed();

	void onTicketFailed(int errorCode);

	void onError(String message);

	void onFaqsLoaded(List<Faq> faqs);

	void onMessagesLoaded(List<ChatMessage> messages, List<String> commands);

	void onConnectionChanged(boolean connected);

	void onMessagesFailed();

	void onMessageAcknowledged();

	void onTicketSent();

	void onFaqsFailed();
}
