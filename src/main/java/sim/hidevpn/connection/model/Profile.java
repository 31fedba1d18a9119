/*
 * Describes one server endpoint within a location, with its ping and whether it supports only
 * anti-DPI.
 */
package sim.hidevpn.connection.model;

public class Profile {
    public final String server;
    public final String pptpServer;
    public final String port;
    public final String key;
    public final int ping;
    public final String label;
    /**
     * Sentinel with no server, port or pptpServer and ping MAX_VALUE.
     */
    public static final Profile AUTO = new Profile("auto", "AUTO");
    public final boolean antiDpiOnly;

    private Profile(String key, String label) {
        this(key, label, null, null, null, Integer.MAX_VALUE, false);
    }

    public Profile(String key, String label, String server, String pptpServer, String port, int ping, boolean antiDpiOnly) {
        this.key = key;
        this.label = label;
        this.server = server;
        this.pptpServer = pptpServer;
        this.port = port;
        this.ping = ping;
        this.antiDpiOnly = antiDpiOnly;
    }

    public boolean isAuto() {
        // Profile does not override equals, so this is true only for the AUTO instance itself, not
        // for another profile keyed "auto".
        return AUTO.equals(this);
    }
}
