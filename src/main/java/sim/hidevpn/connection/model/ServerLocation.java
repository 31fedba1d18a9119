/*
 * Models one country in the server list: a real location with profiles and a ping, an unavailable
 * placeholder, or the shared AUTO entry. Real locations always carry Profile.AUTO at index 0 of
 * their profiles, which getFastest and hasMultipleProfiles take into account. Each location
 * remembers the profile the user selected, starting at Profile.AUTO. Country codes are uppercased
 * on entry and turned into names through Locale.
 */
package sim.hidevpn.connection.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import java.util.List;
import java.util.Locale;

import sim.hidevpn.R;
import sim.hidevpn.utils.FlagLoader;

public class ServerLocation {
    public final String countryCode;
    public final int ping;
    public final List<Profile> profiles;
    public final boolean p2pAllowed;
    public final Status status;
    public static final ServerLocation AUTO = new ServerLocation(Status.AUTO, "auto");
    private Profile selected = Profile.AUTO;

    public ServerLocation(String countryCode) {
        this(Status.UNAVAILABLE, countryCode);
    }

    public ServerLocation(String countryCode, boolean p2pAllowed, int ping, List<Profile> profiles) {
        status = Status.AVAILABLE;
        // Uppercased with Locale.US so the result does not depend on the device language.
        this.countryCode = countryCode.toUpperCase(Locale.US);
        this.p2pAllowed = p2pAllowed;
        this.ping = ping;
        this.profiles = profiles;
        // Mutates the caller's list, so that list must be modifiable, and a list passed in twice
        // would hold AUTO twice.
        this.profiles.add(0, Profile.AUTO);
    }

    /**
     * Placeholder entries have no profiles, ping MAX_VALUE so they rank last by ping, and p2pAllowed
     * set.
     */
    private ServerLocation(Status status, String countryCode) {
        this.status = status;
        this.countryCode = countryCode.toUpperCase(Locale.US);
        ping = Integer.MAX_VALUE;
        profiles = null;
        p2pAllowed = true;
    }

    public String getDisplayName(Context context) {
        return status == Status.AUTO ? context.getString(R.string.auto) : getCountryName(countryCode);
    }

    public static String getCountryName(String countryCode) {
        String countryName;
        if (TextUtils.isEmpty(countryCode)) {
            countryName = "Unknown";
        } else {
            countryCode = countryCode.toUpperCase(Locale.US);
            // The code fills both the language and the country of the Locale; only the country
            // name is read, in the default locale's language.
            countryName = new Locale(countryCode, countryCode).getDisplayCountry();
        }
        return countryName;
    }

    public Profile getSelected() {
        return selected;
    }

    public void setSelected(Profile selected) {
        this.selected = selected;
    }

    public Bitmap getFlag(Context context) {
        return FlagLoader.loadFlag(context, countryCode);
    }

    public Profile getFastest() {
        Profile fastest = null;
        if (profiles != null) {
            int minPing = Integer.MAX_VALUE;
            for (Profile p : profiles) {
                // AUTO never wins, because its MAX_VALUE ping cannot beat the starting minimum.
                // Pings of 0 or below are skipped, and on a tie the earlier profile stays. Null
                // comes back when no profile qualifies.
                if (p.ping > 0 && p.ping < minPing) {
                    fastest = p;
                    minPing = p.ping;
                }
            }
        }
        return fastest;
    }

    public boolean hasMultipleProfiles() {
        // Counts past AUTO: AUTO plus two real profiles makes 3, so at least two real profiles are
        // needed.
        return profiles != null && profiles.size() > 2;
    }

    public enum Status {
        AVAILABLE,
        AUTO,
        UNAVAILABLE
    }
}
