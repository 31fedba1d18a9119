/*
 * Callbacks for an error code, a purchase outcome or loaded payment details; extending RequestTag
 * lets the same object tag and cancel requests.
 */
package sim.hidevpn.payment;

import java.util.List;

import sim.hidevpn.api.RequestTag;
import sim.hidevpn.payment.model.PaymentDetails;

public interface PaymentListener extends RequestTag {
    void onError(int code);
    void onPurchaseSucceeded(String token);
    void onPurchaseFailed(String productSku, int responseCode);
    void onPaymentDetailsLoaded(String payUrl, int bonus, List<PaymentDetails> products);
}
