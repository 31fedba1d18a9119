package sim.hidevpn.connection.model;

/**
 * Holds an IP and the inbound and outbound ports as ready-made strings.
 */
public class TrafficInfo {
    public final String ip;
    public final String inPort;
    public final String outPort;

    public TrafficInfo(String ip, String inPort, String outPort) {
        this.ip = ip;
        this.inPort = inPort;
        this.outPort = outPort;
    }

    @Override
    public String toString() {
        return String.format("ip: %s, in: %s, out: %s", ip, inPort, outPort);
    }
}
