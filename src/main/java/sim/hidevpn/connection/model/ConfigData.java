package sim.hidevpn.connection.model;

/**
 * Anti-DPI connection settings from the API: the pre-shared key, the tunnel address and the
 * remote host and port.
 */
public class ConfigData {
    public final String preSharedKey;
    public final String ifconfigAddress;
    public final String host;
    public final String port;

    public ConfigData(String key, String ifconfig, String remote, String port) {
        this.preSharedKey = key;
        this.ifconfigAddress = ifconfig;
        this.host = remote;
        this.port = port;
    }
}
