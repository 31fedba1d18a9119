/*
 * An action row: type 1 plus the name of the method to run when it is tapped.
 */
package sim.hidevpn.testing.model;

public class ActionItem extends TestingItem {

    public final String methodName;

    public ActionItem(String title, String methodName) {
        super(1, title);
        this.methodName = methodName;
    }
}
