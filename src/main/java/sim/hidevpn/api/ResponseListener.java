/*
 * Callback for a request: success receives the response as a string, and failure carries no
 * details.
 */
package sim.hidevpn.api;

public interface ResponseListener extends RequestTag {
    void onSuccess(String data);
    void onFailure();
}
