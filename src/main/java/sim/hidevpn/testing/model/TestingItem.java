/*
 * An immutable list row with a type code and a title. The public constructor makes a type 0
 * header, and the protected one lets subclasses choose the type.
 */
package sim.hidevpn.testing.model;

public class TestingItem {

    public final int type;
    public final String title;

    protected TestingItem(int type, String title) {
        this.type  = type;
        this.title = title;
    }

    public TestingItem(String title) {
        type = 0;
        this.title = title;
    }
}
