package sim.hidevpn.payment.model;

/**
 * One subscription the server offers. id is the server's plan code and sku the store product id.
 */
public class PaymentDetails {
    public final String type;
    public final String id;
    public final String name;
    public final String sku;
    public final String price;
    public final int bonusDays;

    public PaymentDetails(String type, String id, String name, String sku, String price, int bonusDays) {
        this.type = type;
        this.id = id;
        this.name = name;
        this.sku = sku;
        this.price = price;
        this.bonusDays = bonusDays;
    }
}
