package sim.hidevpn.connection.model;

import sim.hidevpn.App;
import sim.hidevpn.settings.Settings;

/**
 * Snapshot of one connection choice; protocol and useUdp are read from settings once, here, and
 * later settings changes don't alter it.
 */
public class ConnectionConfig {
    public final ServerLocation location;
    public final Profile profile;
    public final String name;
    public final String title;
    public final String protocol;
    public final boolean encrypted;
    public final boolean useUdp;

    public ConnectionConfig(ServerLocation location, Profile profile, String name, boolean encrypted) {
        this.location = location;
        this.profile = profile;
        this.name = name;
        this.encrypted = encrypted;
        this.title = buildTitle(location, profile);
        this.protocol = getProtocol(profile);
        this.useUdp = Settings.getBoolean("sim.hidevpn.use_udp", false);
    }

    /**
     * Country name, profile label and server joined by single spaces.
     */
    private static String buildTitle(ServerLocation location, Profile profile) {
        String country = ServerLocation.getCountryName(location.countryCode);
        String label = profile.label;
        String server = profile.server;
        return String.format("%s %s %s", country, label, server);
    }

    /**
     * On ICS and later the "use_antidpi" key is read as a boolean, on older releases the
     * "android_2_protocol" string "0", "1" or "2". Any other string gives "unknown".
     */
    private static String getProtocol(Profile profile) {
        String tp;
        if (App.isIcsOrLater) {
            if (Settings.getBoolean("sim.hidevpn.use_antidpi", false) || profile.antiDpiOnly) {
                tp = "antidpi";
            } else {
                tp = "openvpn";
            }
        } else {
            String ps = Settings.getString("sim.hidevpn.android_2_protocol", "0");
            switch (ps) {
                case "0":
                    tp = "l2tp";
                    break;

                case "1":
                    tp = "pptp";
                    break;

                case "2":
                    tp = "mppe";
                    break;

                default:
                    tp = "unknown";
            }
        }
        return tp;
    }
}
