/*
 * Holds the email and message entered for a support ticket.
 */
package sim.hidevpn.help.model;

public class Credentials {

	public final String email;
	public final String message;

	public Credentials(String email, String message) {
		this.email = email;
		this.message = message;
	}
}
