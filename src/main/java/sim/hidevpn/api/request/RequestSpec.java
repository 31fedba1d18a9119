package sim.hidevpn.api.request;

import sim.hidevpn.api.RequestTag;
import sim.hidevpn.request.ApiClient;
import sim.hidevpn.response.ResponseCallback;

/**
 * Groups a request with its handler, callback and tag; all fields are fixed at construction.
 */
public class RequestSpec {

    public final Request request;

    public final ApiClient handler;

    public final ResponseCallback listener;

    public final RequestTag tag;

    public RequestSpec(Request request, ApiClient handler, ResponseCallback listener, RequestTag tag) {
        this.request = request;
        this.handler = handler;
        this.listener = listener;
        this.tag = tag;
    }
}
