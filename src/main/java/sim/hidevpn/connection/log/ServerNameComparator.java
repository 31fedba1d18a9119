/*
 * Orders server locations for a list sorted by name. The AUTO entry comes first and available
 * locations come before unavailable ones; within the same group, locations sort alphabetically by
 * country name. One shared instance is created lazily under a lock.
 */
package sim.hidevpn.connection.log;

import java.util.Comparator;

import sim.hidevpn.connection.model.ServerLocation;

public class ServerNameComparator implements Comparator {

    private static ServerNameComparator instance;

    public static synchronized ServerNameComparator getInstance() {
        if (instance == null) {
            instance = new ServerNameComparator();
        }
        return instance;
    }

    /**
     * Country names come from getDisplayCountry, so the order follows the device language; e.g. DE
     * and FR compare as Germany and France in English, which puts FR first.
     */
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
            return ServerLocation.getCountryName(i1.countryCode).compareTo(ServerLocation.getCountryName(i2.countryCode));
        }
    }

    @Override
    public int compare(Object lhs, Object rhs) {
        return compareServers((ServerLocation) lhs, (ServerLocation) rhs);
    }
}
