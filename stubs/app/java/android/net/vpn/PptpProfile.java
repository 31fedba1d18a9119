// Compile-time stand-in for the hidden pre-ICS platform class android.net.vpn.PptpProfile
// (Android 1.6 to 3.2), which no served jar holds. Only the members LegacyVpnConnection calls.
package android.net.vpn;

public class PptpProfile extends VpnProfile {
    private boolean encryptionEnabled;

    public void setEncryptionEnabled(boolean enabled) {
        encryptionEnabled = enabled;
    }
}
