/*
 * Robolectric shadow standing in for the system side of VpnService.Builder, which fails under
 * Robolectric (InetAddress.parseNumericAddress, no VPN service): it records the settings, and
 * establish() returns a descriptor of a temporary file in place of the TUN interface. The last
 * established builder stays readable through getLastEstablished(). setTunError makes the device's
 * TUN driver fail, as it does on some custom ROMs.
 */
package stubs.shadows;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    private static ShadowVpnServiceBuilder lastEstablished;
    private static String tunError;

    @RealObject
    private VpnService.Builder realBuilder;

    private final List<String> addresses = new ArrayList<>();
    private final List<String> routes = new ArrayList<>();
    private final List<String> dnsServers = new ArrayList<>();

    /** The builder whose establish() ran last, or null. */
    public static ShadowVpnServiceBuilder getLastEstablished() {
        return lastEstablished;
    }

    /** establish() then throws IllegalStateException(message); null: the driver works. */
    public static void setTunError(String message) {
        tunError = message;
    }

    @Resetter
    public static void reset() {
        lastEstablished = null;
        tunError = null;
    }

    /** "address/prefixLength" each. */
    public List<String> getAddresses() {
        return addresses;
    }

    /** "address/prefixLength" each. */
    public List<String> getRoutes() {
        return routes;
    }

    public List<String> getDnsServers() {
        return dnsServers;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        addresses.add(prefix(address, prefixLength));
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(prefix(address, prefixLength));
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(numeric(address).getHostAddress());
        return realBuilder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() {
        if (tunError != null) {
            throw new IllegalStateException(tunError);
        }
        try {
            File tun = File.createTempFile("tun", null);
            tun.deleteOnExit();
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
            lastEstablished = this;
            return pfd;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** As InetAddress.parseNumericAddress: a literal address only, never a name lookup. */
    private static InetAddress numeric(String address) {
        if (address.isEmpty() || !(address.matches("[0-9.]+") || address.contains(":"))) {
            throw new IllegalArgumentException("Not a numeric address: " + address);
        }
        try {
            return InetAddress.getByName(address);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("Not a numeric address: " + address);
        }
    }

    private static String prefix(String address, int prefixLength) {
        InetAddress a = numeric(address);
        if (prefixLength < 0 || prefixLength > (a instanceof Inet4Address ? 32 : 128)) {
            throw new IllegalArgumentException("Bad prefixLength");
        }
        return a.getHostAddress() + "/" + prefixLength;
    }
}
