package sim.hidevpn.api.request;

/**
 * One named request parameter: in the query of a GET, in the form body of a POST.
 */
public class Param {

    public final String name;

    public final String value;

    public Param(String name, String value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public String toString() {
        return name + '=' + value;
    }
}
