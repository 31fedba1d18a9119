/*
 * A Uri that also carries a host string. create runs both url and host through ByteCodec.decode,
 * while the constructor stores them unchanged.
 */
package sim.hidevpn.cache.model;

import sim.hidevpn.utils.ByteCodec;

public class HostUri extends Uri {
    public final String host;

    public HostUri(String url, int rating, String host) {
        super(url, rating);
        this.host = host;
    }

    public static HostUri create(String url, int rating, String host) {
        return new HostUri(ByteCodec.decode(url), rating, ByteCodec.decode(host));
    }
}
