/*
 * Holds one FAQ entry: a question and its answer text.
 */
package sim.hidevpn.help.model;

public class Faq {

	public final String question;
	public final String answer;

	public Faq(String question, String answer) {
		this.question = question;
		this.answer = answer;
	}
}
