/*
 * Holds an IPv4 address with a CIDR prefix length derived from a dotted netmask, and can zero the
 * host bits of that address.
 */
package sim.hidevpn.connection.openvpn;

class Route {
    String address;
    int prefixLength;

    public Route(String address, String netmask) {
        this.address = address;
        long longnetmask = parseAddress(netmask) + 0x100000000L;
        int cidr = 0;
        while ((longnetmask & 1) == 0) {
            longnetmask >>= 1;
            cidr++;
        }
        if (longnetmask != (0x1FFFFFFFFL >> cidr)) {
            prefixLength = 32;
        } else {
            prefixLength = 32 - cidr;
        }
    }

    static long parseAddress(String addr) {
        long ip = 0;
        String[] split = addr.split("\\.");
        // Octets are not range-checked; fewer than four parts throw
        // ArrayIndexOutOfBoundsException, and non-numeric parts throw NumberFormatException.
        ip += Long.parseLong(split[0]) << 24;
        ip += Integer.parseInt(split[1]) << 16;
        ip += Integer.parseInt(split[2]) << 8;
        ip += Integer.parseInt(split[3]);
        return ip;
    }

    public boolean applyNetmask() {
        long ip = parseAddress(address);
        // For prefix 0 the shifted mask has no low 32 bits set, so the network becomes 0.0.0.0.
        long mask = 0xFFFFFFFFL << (32 - prefixLength);

        long network = ip & mask;
        boolean changed = network != ip;
        if (changed) {
            // Rebuilds the dotted form octet by octet from the masked value.
            address = String.format("%d.%d.%d.%d", (network & ~0xFFFFFFL) >> 24, (network & 0xFF0000L) >> 16, (network & 0xFF00L) >> 8, network & 0xFF);
        }
        return changed;
    }

    public long toLong() {
        return parseAddress(address);
    }

    @Override
    public String toString() {
        return String.format("%s/%d", address, prefixLength);
    }
}
