package sim.hidevpn.connection.model;

/**
 * Holds an IP and the inbound and outbound figures as ready-made strings.
 */
public class TrafficInfo {
    public final String ip;
    public final String inbound;
    public final String outbound;

    public TrafficInfo(String ip, String inbound, String outbound) {
        this.ip = ip;
        this.inbound = inbound;
        this.outbound = outbound;
    }

    @Override
    public String toString() {
        return String.format("ip: %s, in: %s, out: %s", ip, inbound, outbound);
    }
}
