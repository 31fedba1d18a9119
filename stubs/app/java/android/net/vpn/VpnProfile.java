// Compile-time stand-in for the hidden pre-ICS platform class android.net.vpn.VpnProfile
// (Android 1.6 to 3.2), which no served jar holds. Only the members LegacyVpnConnection calls.
package android.net.vpn;

public abstract class VpnProfile {
    private String id;
    private String name;
    private String serverName;

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }
}
