/*
 * Orders server locations for a list sorted by ping, grouping them as ServerNameComparator does:
 * AUTO first, then available before unavailable. One shared instance is created lazily under a
 * lock.
 */
package sim.hidevpn.connection.log;

import java.util.Comparator;

import sim.hidevpn.connection.model.ServerLocation;

public class ServerPingComparator implements Comparator {

    private static ServerPingComparator instance;

    public static synchronized ServerPingComparator getInstance() {
        if (instance == null) {
            instance = new ServerPingComparator();
        }
        return instance;
    }

    public int compareServers(ServerLocation i1, ServerLocation i2) {
        if (i1.status == ServerLocation.Status.AUTO) {
            return -1;
        } else if (i1.status == ServerLocation.Status.AVAILABLE && i2.status == ServerLocation.Status.UNAVAILABLE) {
            return -1;
        } else if (i2.status == ServerLocation.Status.AUTO) {
            return 1;
        } else if (i1.status == ServerLocation.Status.UNAVAILABLE && i2.status == ServerLocation.Status.AVAILABLE) {
            return 1;
        } else {
            // Two locations that are not unavailable sort by ascending ping; e.g. pings 40 and 120
            // give -80, so the 40 one comes first. Two unavailable placeholders, which all carry
            // ping MAX_VALUE, fall back to country name.
            if (i1.status != ServerLocation.Status.UNAVAILABLE && i2.status != ServerLocation.Status.UNAVAILABLE) {
                return i1.ping - i2.ping;
            } else {
                return ServerLocation.getCountryName(i1.countryCode).compareTo(ServerLocation.getCountryName(i2.countryCode));
            }
        }
    }

    @Override
    public int compare(Object lhs, Object rhs) {
        return compareServers((ServerLocation) lhs, (ServerLocation) rhs);
    }
}
