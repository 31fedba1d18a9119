package sim.hidevpn.help.model;

/**
 * Immutable value; both fields are fixed at construction.
 */
public class Credentials {

	public final String username;
	public final String password;

	public Credentials(String username, String password) {
		this.username = username;
		this.password = password;
	}
}
