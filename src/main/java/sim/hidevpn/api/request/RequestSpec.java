package sim.hidevpn.api.request;

import sim.hidevpn.api.RequestTag;
import sim.hidevpn.request.ApiClient;
import sim.hidevpn.response.ResponseCallback;

/**
 * Groups a request with its client, callback and tag; all fields are fixed at construction.
 */
public class RequestSpec {

    public final Request request;

    public final ApiClient client;

    public final ResponseCallback callback;

    public final RequestTag tag;

    public RequestSpec(Request request, ApiClient client, ResponseCallback callback, RequestTag tag) {
        this.request = request;
        this.client = client;
        this.callback = callback;
        this.tag = tag;
    }
}
