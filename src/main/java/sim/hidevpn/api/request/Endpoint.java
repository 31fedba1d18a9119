/*
 * Immutable description of one API call: a numeric code, a path, an HTTP method, a visibility, a
 * location and a templated flag. Every field is public and final and is set by the constructors.
 * The five-argument constructor delegates with `templated` set to false.
 */
package sim.hidevpn.api.request;

import java.util.Locale;

public class Endpoint {

    public final int code;

    public final String path;

    public final HttpMethod method;

    public final Visibility visibility;

    public final Location location;

    /**
     * Marks a templated path, filled from the request body. False unless the six-argument constructor is used.
     */
    public final boolean templated;

    public enum HttpMethod {
        GET,
        POST,
    }

    public enum Visibility {
        PUBLIC,
        PRIVATE,
    }

    public enum Location {
        EXTERNAL,
        INTERNAL,
    }

    public Endpoint(int code, String path, HttpMethod method, Visibility visibility, Location location) {
        this(code, path, method, visibility, location, false);
    }

    public Endpoint(int code, String path, HttpMethod method, Visibility visibility, Location location, boolean templated) {
        this.code = code;
        this.path = path;
        this.method = method;
        this.visibility = visibility;
        this.location = location;
        this.templated = templated;
    }

    @Override
    public String toString() {
        // With code 5 and path "/x" this gives "5, /x"; Locale.US keeps the number in ASCII digits
        // on every device locale.
        return String.format(Locale.US,"%d, %s", code, path);
    }
}
