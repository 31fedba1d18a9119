/*
 * Bundles what one connection needs: the chosen location and profile, a display title, and the
 * protocol and UDP choice read from Settings. Every value is computed once in the constructor, so
 * a config keeps the settings that held when it was built, even if they change later.
 */
package sim.hidevpn.connection.model;

import sim.hidevpn.App;
import sim.hidevpn.settings.Settings;

public class ConnectionConfig {
    public final ServerLocation location;
    public final Profile profile;
    public final String fastestKey;
    public final String title;
    public final String protocol;
    public final boolean auto;
    public final boolean useUdp;

    public ConnectionConfig(ServerLocation location, Profile profile, String fastestKey, boolean auto) {
        this.location = location;
        this.profile = profile;
        this.fastestKey = fastestKey;
        this.auto = auto;
        this.title = buildTitle(location, profile);
        this.protocol = getProtocol(profile);
        // Defaults to false when the key has never been stored.
        this.useUdp = Settings.getBoolean("sim.hidevpn.use_udp", false);
    }

    private static String buildTitle(ServerLocation location, Profile profile) {
        String country = ServerLocation.getCountryName(location.countryCode);
        String label = profile.label;
        String server = profile.server;
        // Joins the parts with single spaces, e.g. country Germany, label L and server S give
        // "Germany L S".
        return String.format("%s %s %s", country, label, server);
    }

    /**
     * On ICS and later the "use_antidpi" key is read as a boolean, on older releases the
     * "android_2_protocol" string "0", "1" or "2". Any other string gives "unknown".
     */
    private static String getProtocol(Profile profile) {
        String protocol;
        if (App.isIcsOrLater) {
            // A profile marked antiDpiOnly forces antidpi even when the user setting is off.
            if (Settings.getBoolean("sim.hidevpn.use_antidpi", false) || profile.antiDpiOnly) {
                protocol = "antidpi";
            } else {
                protocol = "openvpn";
            }
        } else {
            // The stored value defaults to "0", so an unset preference selects l2tp.
            switch (Settings.getString("sim.hidevpn.android_2_protocol", "0")) {
                case "0":
                    protocol = "l2tp";
                    break;

                case "1":
                    protocol = "pptp";
                    break;

                case "2":
                    protocol = "mppe";
                    break;

                default:
                    protocol = "unknown";
            }
        }
        return protocol;
    }
}
