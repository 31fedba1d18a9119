package sim.hidevpn.settings.model;

/**
 * One port-forwarding rule from the server's "forwardings" list. inPort identifies the rule and
 * outPort is the port the user edits.
 */
public class ForwardingRule {
    public final String inPort;
    public final String outPort;

    public ForwardingRule(String in, String out) {
        this.inPort = in;
        this.outPort = out;
    }

    /**
     * Shown as the action mode title and in the remove confirmation, e.g. "40000 → 8080".
     */
    @Override
    public String toString() {
        return inPort + " \u2192 " + outPort;
    }
}
