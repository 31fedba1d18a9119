// Compile-time stand-in for the hidden pre-ICS platform class android.net.vpn.L2tpProfile
// (Android 1.6 to 3.2), which no served jar holds. Only the members LegacyVpnConnection calls.
package android.net.vpn;

public class L2tpProfile extends VpnProfile {
    private boolean secretEnabled;

    public void setSecretEnabled(boolean enabled) {
        secretEnabled = enabled;
    }
}
