/*
 * Receives a request's outcome with its tag: the status code and body, or an error code.
 */
package sim.hidevpn.response;

import sim.hidevpn.api.RequestTag;
import sim.hidevpn.api.request.Request;

public interface ResponseCallback {
    /**
     * Returns whether the outcome was handled here.
     */
    boolean onResponse(Request request, int code, String response, RequestTag tag);
    void onErrorResponse(Request request, int code, RequestTag tag);
}
