/*
 * Defines the fixed set of Endpoint descriptors that ApiService builds its requests from. Each one
 * pairs a numeric id with a path, an HTTP method, a visibility and a location. ApiService picks
 * one constant per call and adds its parameters. It holds a PRIVATE request until
 * App.getAuth().hasValidToken() is true, while a PUBLIC one goes to the client at once. Every
 * constant here is EXTERNAL, and only CONNECTION_STATUS passes the extra sixth argument.
 */
package sim.hidevpn.api;

import sim.hidevpn.api.request.Endpoint;
import sim.hidevpn.api.request.Endpoint.HttpMethod;
import sim.hidevpn.api.request.Endpoint.Location;
import sim.hidevpn.api.request.Endpoint.Visibility;

/**
 * The API's commands. Each path is appended to the server url + "/v2/"; CONNECTION_STATUS is
 * templated with the request body (an IP address).
 */
public final class ApiEndpoint {

    /**
     * Ids run from 1 to 31 in declaration order, one per constant, with no repeats.
     */
    public static final Endpoint LOGIN = new Endpoint(1, "login", HttpMethod.POST, Visibility.PUBLIC, Location.EXTERNAL);
    public static final Endpoint TOKEN = new Endpoint(2, "token", HttpMethod.GET, Visibility.PUBLIC, Location.EXTERNAL);
    public static final Endpoint REGISTER = new Endpoint(3, "register", HttpMethod.GET, Visibility.PUBLIC, Location.EXTERNAL);
    /**
     * Like every PUBLIC endpoint, this skips ApiService's hold and can be sent while no valid
     * token exists. Making it PRIVATE would keep it held until hasValidToken turns true.
     */
    public static final Endpoint REFRESH_TOKEN = new Endpoint(4, "refresh-token", HttpMethod.POST, Visibility.PUBLIC, Location.EXTERNAL);
    /**
     * PRIVATE endpoints wait in ApiService's held list while the token is missing. The 5000 ms
     * timer then resends them on each tick.
     */
    public static final Endpoint CURRENT_USER = new Endpoint(5, "current-user", HttpMethod.POST, Visibility.PRIVATE, Location.EXTERNAL);
    public static final Endpoint CHECK_USERNAME = new Endpoint(6, "check-username", HttpMethod.GET, Visibility.PRIVATE, Location.EXTERNAL);
    public static final Endpoint COUNTRIES = new Endpoint(7, "countries", HttpMethod.GET, Visibility.PRIVATE, Location.EXTERNAL);
    public static final Endpoint CERTIFICATE = new Endpoint(8, "certificate", HttpMethod.GET, Visibility.PRIVATE, Location.EXTERNAL);
    public static final Endpoint LOCATION = new Endpoint(9, "location", HttpMethod.GET, Visibility.PRIVATE, Location.EXTERNAL);
    public static final Endpoint IPS = new Endpoint(10, "ips", HttpMethod.GET, Visibility.PRIVATE, Location.EXTERNAL);
    public static final Endpoint CONNECTION_STATUS = new Endpoint(11, "connection-status/%s", HttpMethod.GET, Visibility.PRIVATE, Location.EXTERNAL, true);
    public static final Endpoint TRAFFIC_PLAN = new Endpoint(12, "traffic-plan", HttpMethod.GET, Visibility.PRIVATE, Location.EXTERNAL);
    public static final Endpoint TRAFFIC_USAGE = new Endpoint(13, "traffic-usage", HttpMethod.GET, Visibility.PRIVATE, Location.EXTERNAL);
    public static final Endpoint OPENVPN_CONFIG = new Endpoint(14, "openvpn-config", HttpMethod.GET, Visibility.PRIVATE, Location.EXTERNAL);
    public static final Endpoint ADS = new Endpoint(15, "ads", HttpMethod.GET, Visibility.PRIVATE, Location.EXTERNAL);
    /**
     * ApiService.disableMalwareProtection posts malwareProtection=false here. As a POST, the
     * parameter travels in the form body rather than the query.
     */
    public static final Endpoint IGNORED = new Endpoint(16, "ignored", HttpMethod.POST, Visibility.PRIVATE, Location.EXTERNAL);
    public static final Endpoint IP_AUTHORIZATIONS = new Endpoint(17, "ip-authorizations", HttpMethod.GET, Visibility.PRIVATE, Location.EXTERNAL);
    /**
     * Both reportConnectionFailure and sendCommandResult send here with a null tag. A request that
     * fails MAX_ATTEMPTS times still reaches onErrorResponse, with that null tag.
     */
    public static final Endpoint SILENT = new Endpoint(18, "silent", HttpMethod.POST, Visibility.PRIVATE, Location.EXTERNAL);
    public static final Endpoint IS_ONLINE = new Endpoint(19, "is-online", HttpMethod.GET, Visibility.PRIVATE, Location.EXTERNAL);
    public static final Endpoint UNREAD = new Endpoint(20, "unread", HttpMethod.GET, Visibility.PRIVATE, Location.EXTERNAL);
    public static final Endpoint SEND_MESSAGE = new Endpoint(21, "send-message", HttpMethod.POST, Visibility.PRIVATE, Location.EXTERNAL);
    public static final Endpoint LIST_READ = new Endpoint(22, "list-read", HttpMethod.POST, Visibility.PRIVATE, Location.EXTERNAL);
    public static final Endpoint QUESTIONS = new Endpoint(23, "questions", HttpMethod.GET, Visibility.PRIVATE, Location.EXTERNAL);
    /**
     * This PUBLIC endpoint sits among PRIVATE payment calls, so SitePaymentActivity and
     * SubscriptionSelectActivity can load details without waiting for a token.
     */
    public static final Endpoint PAYMENT_DETAILS = new Endpoint(24, "payment-details", HttpMethod.GET, Visibility.PUBLIC, Location.EXTERNAL);
    public static final Endpoint PURCHASE = new Endpoint(25, "purchase", HttpMethod.POST, Visibility.PRIVATE, Location.EXTERNAL);
    public static final Endpoint FORWARDINGS = new Endpoint(26, "forwardings", HttpMethod.GET, Visibility.PRIVATE, Location.EXTERNAL);
    public static final Endpoint CHANGE_ENDPOINT = new Endpoint(27, "change-endpoint", HttpMethod.POST, Visibility.PRIVATE, Location.EXTERNAL);
    public static final Endpoint UPDATE_FORWARDING = new Endpoint(28, "update-forwarding", HttpMethod.POST, Visibility.PRIVATE, Location.EXTERNAL);
    public static final Endpoint REMOVE_FORWARDING = new Endpoint(29, "remove-forwarding", HttpMethod.POST, Visibility.PRIVATE, Location.EXTERNAL);
    /**
     * checkForUpdates sends the app's versionCode here, or 0 when the package info could not be
     * read.
     */
    public static final Endpoint CHECK_UPDATES = new Endpoint(30, "check-updates", HttpMethod.GET, Visibility.PUBLIC, Location.EXTERNAL);
    public static final Endpoint UNKNOWN = new Endpoint(31, "unknown", HttpMethod.GET, Visibility.PUBLIC, Location.EXTERNAL);

    /**
     * The private constructor leaves only the static constants; no instance is ever created.
     */
    private ApiEndpoint() {
    }
}
