/*
 * Mutable per-call container built around a fixed endpoint. It holds name/value params in
 * insertion order, an optional string body, an arbitrary payload object and a public attempt
 * counter that starts at 0.
 */
package sim.hidevpn.api.request;

import java.util.ArrayList;
import java.util.List;

public class Request {

    public final Endpoint endpoint;

    private List<Param> params;

    private String body;

    private Object payload;

    public int attempts;

    public Request(Endpoint endpoint) {
        this.endpoint = endpoint;
        this.params = new ArrayList<>();
        this.attempts = 0;
    }

    /**
     * Returns the value of the first param with this name, or null if none matches.
     */
    public String getParam(String name) {
        for (Param param : params) {
            if (param.name.equals(name)) {
                return param.value;
            }
        }

        return null;
    }

    /**
     * Returns the live list, so callers that change it change the request.
     */
    public List<Param> getParams() {
        return params;
    }

    public void setPayload(Object payload) {
        this.payload = payload;
    }

    /**
     * Appends without checking names, so duplicates are kept and `getParam` sees only the first of
     * them.
     */
    public void addParam(String name, String value) {
        params.add(new Param(name, value));
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public Object getPayload() {
        return payload;
    }

    @Override
    public String toString() {
        // Labels the endpoint path as "command"; body and payload are left out.
        return "Request{" +
                "command=" + endpoint.path +
                ", params=" + params +
                ", attempts=" + attempts +
                '}';
    }
}
