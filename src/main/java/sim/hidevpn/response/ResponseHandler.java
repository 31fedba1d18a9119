/*
 * Turns each request's HTTP outcome into a call on the listener carried as its tag. onResponse
 * sorts by status code. A 200 body is unwrapped to its "response" object and handed to
 * dispatchSuccess, a few server codes drive re-authentication or are dropped, and other codes of
 * 500 or more go to onErrorResponse. Both dispatchers choose a branch by comparing the request's
 * endpoint code with ApiEndpoint constants, cast the tag to the listener type that endpoint
 * expects, and call one listener method, often through a small parse or handle helper. Parsers
 * read every required field before calling the listener, so a missing field means no call at all.
 */
package sim.hidevpn.response;

import android.util.Base64;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sim.hidevpn.App;
import sim.hidevpn.api.ApiEndpoint;
import sim.hidevpn.api.RequestTag;
import sim.hidevpn.api.request.Request;
import sim.hidevpn.auth.AuthListener;
import sim.hidevpn.connection.ConnectionCallback;
import sim.hidevpn.connection.model.ConfigData;
import sim.hidevpn.connection.model.Profile;
import sim.hidevpn.connection.model.ServerLocation;
import sim.hidevpn.connection.model.TrafficInfo;
import sim.hidevpn.help.ChatCallback;
import sim.hidevpn.help.model.ChatMessage;
import sim.hidevpn.help.model.Faq;
import sim.hidevpn.payment.PaymentListener;
import sim.hidevpn.payment.model.PaymentDetails;
import sim.hidevpn.settings.SettingsCallback;
import sim.hidevpn.settings.model.ForwardingRule;
import sim.hidevpn.update.UpdateListener;
import sim.hidevpn.update.model.UpdateInfo;
import sim.hidevpn.utils.ByteCodec;

/**
 * Holds no per-request state, only a constant; everything a branch needs comes from the request,
 * its tag and the parsed payload, so nothing carries over between calls.
 */
public class ResponseHandler implements ResponseCallback {

    private static final String TAG = ResponseHandler.class.getSimpleName();

    /**
     * Returns true when the outcome was delivered to a listener or acted on through App.getAuth().
     * It returns false for a 200 whose handling throws, a 528 on any endpoint but TOKEN, 529, 542,
     * and every code below 500 other than 200. For example, 404 returns false with no callback,
     * while 503 reaches onErrorResponse and returns true.
     */
    @Override
    public boolean onResponse(Request request, int code, String responseText, RequestTag tag) {
        // The switch runs first so that 528, 529, 534 and 542, though all at least 500, never
        // reach the generic error path below.
        switch (code) {
            case HttpURLConnection.HTTP_OK:
                try {
                    // The body must be a JSON object that wraps the payload under "response"; for
                    // example {"response":{"username":"a"}} passes {"username":"a"} to the
                    // dispatcher.
                    JSONObject json = new JSONObject(responseText);
                    JSONObject response = json.getJSONObject("response");
                    // Anything thrown from here lands in the catch: a JSONException for a missing
                    // field, a ClassCastException for a tag of the wrong listener type, the
                    // RuntimeException for UNKNOWN, or an exception from inside the listener
                    // itself.
                    dispatchSuccess(request, response, tag);
                    return true;
                }
                catch (Exception e) {
                    // The failure is reported only as false; no error callback runs, so the
                    // listener hears nothing for this request.
                    return false;
                }

            // A 534 on LOGIN goes to the listener as an error, on a token request (TOKEN, REGISTER)
            // to its auth error. On any other endpoint it triggers a token refresh, and the
            // original listener hears nothing.
            case 534:
                // The casts in these branches run outside any try, so a tag that is not an
                // AuthListener throws ClassCastException straight to the caller.
                if (request.endpoint.code == ApiEndpoint.LOGIN.code) {
                    onErrorResponse(request, code, tag);
                }
                else if (request.endpoint.code == ApiEndpoint.TOKEN.code || request.endpoint.code == ApiEndpoint.REGISTER.code) {
                    ((AuthListener) tag).onAuthError(code);
                }
                else {
                    App.getAuth().authenticate();
                }
                return true;

            // A 528 on TOKEN itself goes to onErrorResponse and counts as handled. On any other
            // endpoint the attempt counter is zeroed, a new token is generated and false is
            // returned, leaving this request unhandled here.
            case 528:
                if (request.endpoint.code == ApiEndpoint.TOKEN.code) {
                    onErrorResponse(request, code, tag);
                    return true;
                }
                else {
                    request.attempts = 0; // reset request attempts
                    App.getAuth().generateToken();
                }
                return false;

            // 529 and 542 are dropped: no listener or auth call is made, and false is returned.
            case 529:
            case 542:
                return false;
        }

        // This call sits outside any try. A tag of the wrong listener type, or the exception
        // thrown for UNKNOWN, therefore propagates to the caller.
        if (code >= 500) {
            onErrorResponse(request, code, tag);
            return true;
        }

        // Codes below 500 other than 200, such as 301 or 404, end here without any callback.
        return false;
    }

    /**
     * Branches are tested top to bottom on integer endpoint codes, so if two ApiEndpoint constants
     * shared a code the earlier branch would win. An endpoint matching none falls through without
     * any call. JSONException from a parser propagates to onResponse, which turns it into false.
     */
    private void dispatchSuccess(Request request, JSONObject response, RequestTag tag) throws JSONException {
        int code = request.endpoint.code;
        if (code == ApiEndpoint.LOGIN.code) {
            parseAuthResult(request, response, (AuthListener) tag);
        }
        else if (code == ApiEndpoint.TOKEN.code) {
            parseAuthToken(response, (AuthListener) tag);
        }
        else if (code == ApiEndpoint.REGISTER.code) {
            // REGISTER and REFRESH_TOKEN share one parser, which checks the endpoint again to
            // choose the listener method.
            parseRegisterOrRefresh(request, response, (AuthListener) tag);
        }
        else if (code == ApiEndpoint.REFRESH_TOKEN.code) {
            parseRegisterOrRefresh(request, response, (AuthListener) tag);
        }
        else if (code == ApiEndpoint.CURRENT_USER.code) {
            parseUsername(response, (AuthListener) tag);
        }
        else if (code == ApiEndpoint.CHECK_USERNAME.code) {
            handleUsernameMessage(request, (AuthListener) tag);
        }
        else if (code == ApiEndpoint.COUNTRIES.code) {
            parseCountries(response, (ConnectionCallback) tag);
        }
        else if (code == ApiEndpoint.CERTIFICATE.code) {
            parseCertificate(response, (ConnectionCallback) tag);
        }
        else if (code == ApiEndpoint.LOCATION.code) {
            parseLocation(response, (ConnectionCallback) tag);
        }
        else if (code == ApiEndpoint.IPS.code) {
            parseIps(response, (ConnectionCallback) tag);
        }
        else if (code == ApiEndpoint.CONNECTION_STATUS.code) {
            handleStatus(request, (ConnectionCallback) tag);
        }
        else if (code == ApiEndpoint.TRAFFIC_PLAN.code) {
            parseTrafficPlan(response, (ConnectionCallback) tag);
        }
        else if (code == ApiEndpoint.TRAFFIC_USAGE.code) {
            // Traffic usage success carries no data; the listener is only told that a refresh is
            // required.
            onTrafficUpdate((ConnectionCallback) tag);
        }
        else if (code == ApiEndpoint.OPENVPN_CONFIG.code) {
            parseVpnConfig(response, (ConnectionCallback) tag);
        }
        else if (code == ApiEndpoint.ADS.code) {
            parseAdsFlag(response, (ConnectionCallback) tag);
        }
        else if (code == ApiEndpoint.IGNORED.code) {
            // nothing to handle
        }
        else if (code == ApiEndpoint.IP_AUTHORIZATIONS.code) {
            parseConnectionForwardings(response, (ConnectionCallback) tag);
        }
        else if (code == ApiEndpoint.SILENT.code) {
            // nothing to handle
        }
        else if (code == ApiEndpoint.IS_ONLINE.code) {
            parseOnline(response, (ChatCallback) tag);
        }
        else if (code == ApiEndpoint.UNREAD.code) {
            parseHelpMessages(response, (ChatCallback) tag);
        }
        else if (code == ApiEndpoint.SEND_MESSAGE.code) {
            // Send and list-read successes read nothing from the payload; the listener only learns
            // that the call succeeded.
            handleAcknowledged((ChatCallback) tag);
        }
        else if (code == ApiEndpoint.LIST_READ.code) {
            handleTicketSent((ChatCallback) tag);
        }
        else if (code == ApiEndpoint.QUESTIONS.code) {
            parseQuestions(response, (ChatCallback) tag);
        }
        else if (code == ApiEndpoint.PAYMENT_DETAILS.code) {
            parsePaymentDetails(response, (PaymentListener) tag);
        }
        else if (code == ApiEndpoint.PURCHASE.code) {
            handlePurchaseSucceeded(request, (PaymentListener) tag);
        }
        else if (code == ApiEndpoint.FORWARDINGS.code) {
            parseForwardings(response, (SettingsCallback) tag);
        }
        else if (code == ApiEndpoint.CHANGE_ENDPOINT.code) {
            // Adding a rule reads its port from the response, while the other two rule calls below
            // reuse request parameters.
            parseEndpoint(response, (SettingsCallback) tag);
        }
        else if (code == ApiEndpoint.UPDATE_FORWARDING.code) {
            handleRuleRemoved(request, (SettingsCallback) tag);
        }
        else if (code == ApiEndpoint.REMOVE_FORWARDING.code) {
            handleRuleEdited(request, (SettingsCallback) tag);
        }
        else if (code == ApiEndpoint.CHECK_UPDATES.code) {
            parseUpdateInfo(response, (UpdateListener) tag);
        }
        else if (code == ApiEndpoint.UNKNOWN.code) {
            // This throw runs inside onResponse's try, so a 200 on UNKNOWN ends as a false return
            // rather than an exception.
            throw new RuntimeException("Unknown command: " + request.endpoint);
        }
    }

    /**
     * Each branch either passes the status code on, drops it, or hands back request data instead.
     * Casts and the UNKNOWN throw are not caught here, so they reach the caller of this method.
     */
    @Override
    public void onErrorResponse(Request request, int code, RequestTag tag) {
        int endpoint = request.endpoint.code;
        if (endpoint == ApiEndpoint.LOGIN.code) {
            ((AuthListener) tag).onErrorCode(code);
        }
        else if (endpoint == ApiEndpoint.TOKEN.code) {
            ((AuthListener) tag).onAuthError(code);
        }
        else if (endpoint == ApiEndpoint.REGISTER.code) {
            // Register failure drops the code; the listener only learns that registering failed.
            handleAuthFailure((AuthListener) tag);
        }
        else if (endpoint == ApiEndpoint.REFRESH_TOKEN.code) {
            ((AuthListener) tag).onServerError(code);
        }
        else if (endpoint == ApiEndpoint.CURRENT_USER.code) {
            ((AuthListener) tag).onStatusCode(code);
        }
        else if (endpoint == ApiEndpoint.CHECK_USERNAME.code) {
            ((AuthListener) tag).onMessageCode(request.getParam("username"), code);
        }
        else if (endpoint == ApiEndpoint.COUNTRIES.code) {
            ((ConnectionCallback) tag).onError(code);
        }
        else if (endpoint == ApiEndpoint.CERTIFICATE.code) {
            ((ConnectionCallback) tag).onWarning(code);
        }
        else if (endpoint == ApiEndpoint.LOCATION.code) {
            // The location, IP, status, plan, config, ads and IP-authorization failures all call
            // no-argument listener methods, so the status code is not passed on for any of them.
            handleLocationError((ConnectionCallback) tag);
        }
        else if (endpoint == ApiEndpoint.IPS.code) {
            handleIpsError((ConnectionCallback) tag);
        }
        else if (endpoint == ApiEndpoint.CONNECTION_STATUS.code) {
            handleConnectionStatusError((ConnectionCallback) tag);
        }
        else if (endpoint == ApiEndpoint.TRAFFIC_PLAN.code) {
            onStatusChanged((ConnectionCallback) tag);
        }
        else if (endpoint == ApiEndpoint.TRAFFIC_USAGE.code) {
            ((ConnectionCallback) tag).onFailure(code);
        }
        else if (endpoint == ApiEndpoint.OPENVPN_CONFIG.code) {
            handleConfigError((ConnectionCallback) tag);
        }
        else if (endpoint == ApiEndpoint.ADS.code) {
            handleAdsError((ConnectionCallback) tag);
        }
        else if (endpoint == ApiEndpoint.IGNORED.code) {
            // nothing to handle
        }
        else if (endpoint == ApiEndpoint.IP_AUTHORIZATIONS.code) {
            handleIpAuthorizationsError((ConnectionCallback) tag);
        }
        else if (endpoint == ApiEndpoint.SILENT.code) {
            // nothing to handle
        }
        else if (endpoint == ApiEndpoint.IS_ONLINE.code) {
            // Online, unread and questions failures drop the code; send-message failure passes the
            // request's message parameter instead, and only list-read forwards the code.
            handleConnectionStateFailed((ChatCallback) tag);
        }
        else if (endpoint == ApiEndpoint.UNREAD.code) {
            handleMessagesFailed((ChatCallback) tag);
        }
        else if (endpoint == ApiEndpoint.SEND_MESSAGE.code) {
            handleHelpError(request, (ChatCallback) tag);
        }
        else if (endpoint == ApiEndpoint.LIST_READ.code) {
            ((ChatCallback) tag).onTicketFailed(code);
        }
        else if (endpoint == ApiEndpoint.QUESTIONS.code) {
            handleFaqsFailed((ChatCallback) tag);
        }
        else if (endpoint == ApiEndpoint.PAYMENT_DETAILS.code) {
            ((PaymentListener) tag).onError(code);
        }
        else if (endpoint == ApiEndpoint.PURCHASE.code) {
            ((PaymentListener) tag).onPurchaseFailed((String) request.getPayload(), code);
        }
        else if (endpoint == ApiEndpoint.FORWARDINGS.code) {
            // All four settings failures and the update-check failure drop the code as well; a
            // failed update check is reported to the listener as no update.
            handleLoadFailed((SettingsCallback) tag);
        }
        else if (endpoint == ApiEndpoint.CHANGE_ENDPOINT.code) {
            handleAddFailed((SettingsCallback) tag);
        }
        else if (endpoint == ApiEndpoint.UPDATE_FORWARDING.code) {
            handleRemoveFailed((SettingsCallback) tag);
        }
        else if (endpoint == ApiEndpoint.REMOVE_FORWARDING.code) {
            handleEditFailed((SettingsCallback) tag);
        }
        else if (endpoint == ApiEndpoint.CHECK_UPDATES.code) {
            handleNoUpdate((UpdateListener) tag);
        }
        else if (endpoint == ApiEndpoint.UNKNOWN.code) {
            throw new RuntimeException("Unknown command failed: " + request.endpoint);
        }
    }

    /**
     * Passes request.getBody(), the text that was sent, not anything from the response payload.
     */
    private void handleStatus(Request request, ConnectionCallback tag) {
        tag.onAuthMessage(request.getBody());
    }

    /**
     * Reads the rule's "in" value from the request parameters; the response payload is not
     * consulted.
     */
    private void handleRuleEdited(Request request, SettingsCallback tag) {
        tag.onRuleEdited(request.getParam("in"));
    }

    private void handleRuleRemoved(Request request, SettingsCallback tag) {
        tag.onRuleRemoved(request.getParam("in"));
    }

    /**
     * Username check success reads nothing from the payload; it echoes the username parameter of
     * the original request.
     */
    private void handleUsernameMessage(Request request, AuthListener tag) {
        tag.onMessage(request.getParam("username"));
    }

    /**
     * Hands the listener the "message" parameter of the failed request.
     */
    private void handleHelpError(Request request, ChatCallback tag) {
        tag.onError(request.getParam("message"));
    }

    private void handleAuthFailure(AuthListener tag) {
        tag.onFailure();
    }

    /**
     * Passes on the request's payload, which must be a String for the cast to hold.
     */
    private void handlePurchaseSucceeded(Request request, PaymentListener tag) {
        tag.onPurchaseSucceeded((String) request.getPayload());
    }

    private void handleEditFailed(SettingsCallback tag) {
        tag.onEditFailed();
    }

    private void handleRemoveFailed(SettingsCallback tag) {
        tag.onRemoveFailed();
    }

    private void handleLoadFailed(SettingsCallback tag) {
        tag.onLoadFailed();
    }

    private void handleAddFailed(SettingsCallback tag) {
        tag.onAddFailed();
    }

    private void handleAcknowledged(ChatCallback tag) {
        tag.onMessageAcknowledged();
    }

    private void handleConnectionStateFailed(ChatCallback tag) {
        tag.onConnectionStateFailed();
    }

    private void handleMessagesFailed(ChatCallback tag) {
        tag.onMessagesFailed();
    }

    private void handleTicketSent(ChatCallback tag) {
        tag.onTicketSent();
    }

    private void handleFaqsFailed(ChatCallback tag) {
        tag.onFaqsFailed();
    }

    /**
     * "in" is the public port given to the new rule.
     */
    private void parseEndpoint(JSONObject payload, SettingsCallback tag) throws JSONException {
        // Unlike the edit and remove helpers, this value comes from the response payload rather
        // than the request.
        String inPort = payload.getString("in");
        tag.onRuleAdded(inPort);
    }

    private void handleNoUpdate(UpdateListener tag) {
        tag.onNoUpdate();
    }

    private void handleLocationError(ConnectionCallback tag) {
        tag.onClearAll();
    }

    private void handleIpsError(ConnectionCallback tag) {
        tag.onAuthorized();
    }

    private void onStatusChanged(ConnectionCallback tag) {
        tag.onTimeRequestFailed();
    }

    private void handleConnectionStatusError(ConnectionCallback tag) {
        tag.cancel();
    }

    private void handleConfigError(ConnectionCallback tag) {
        tag.onRequestStarted();
    }

    private void handleAdsError(ConnectionCallback tag) {
        tag.onReload();
    }

    private void handleIpAuthorizationsError(ConnectionCallback tag) {
        tag.onClearForwardings();
    }

    /**
     * isVpn must be a JSON boolean or a string that org.json can coerce; country, city and IP are
     * read as strings.
     */
    private void parseLocation(JSONObject payload, ConnectionCallback tag) throws JSONException {
        String country = payload.getString("countryCode");
        String city = payload.getString("city");
        boolean isVpn = payload.getBoolean("isVpn");
        String locationIp = payload.getString("ip");
        tag.onAuthResult(country, city, isVpn, locationIp);
    }

    private void parseUpdateInfo(JSONObject response, UpdateListener tag) throws JSONException {
        // getInt also accepts a numeric string and truncates a fractional number, so "12" and 12.7
        // both give 12.
        int versionCode = response.getInt("versionCode");
        String versionName = response.getString("versionName");
        String downloadUrl = response.getString("downloadUrl");
        String changelog = response.getString("changelog");

        UpdateInfo updateInfo = new UpdateInfo(versionCode, versionName, downloadUrl, changelog);
        tag.onUpdateAvailable(updateInfo);
    }

    private void parseCertificate(JSONObject payload, ConnectionCallback tag) throws JSONException {
        String certificate = payload.getString("cert"); // String (base64 raw data)
        // The Base64.DEFAULT flag is passed through to ByteCodec; the listener gets raw bytes
        // rather than the encoded string.
        byte[] certificateBytes = ByteCodec.decode(certificate, Base64.DEFAULT);
        tag.onCertInfo(certificateBytes);
    }

    private void parseIps(JSONObject payload, ConnectionCallback tag) throws JSONException {
        String currentIp = payload.getString("currentIp");

        // IPs keep their array order; an empty "ips" array yields an empty list, but a missing one
        // throws and the listener is not called.
        ArrayList<String> list = new ArrayList<>();
        JSONArray array = payload.getJSONArray("ips");
        for (int i = 0; i < array.length(); i++) {
            String ip = array.getString(i);
            list.add(ip);
        }

        tag.onHosts(currentIp, list);
    }

    private void parseOnline(JSONObject payload, ChatCallback tag) throws JSONException {
        boolean online = payload.getBoolean("isOnline");
        tag.onConnectionChanged(online);
    }

    private void parseTrafficPlan(JSONObject response, ConnectionCallback tag) throws JSONException {
        String plan = response.getString("plan");
        int secondsAvailable = response.getInt("secondsAvailable");
        // The JSON key "hours" reaches the listener as its setupHour argument.
        int setupHour = response.getInt("hours");

        tag.onTimeUpdate(plan, secondsAvailable, setupHour);
    }

    private void onTrafficUpdate(ConnectionCallback tag) {
        tag.onTimeRefreshRequired();
    }

    private void parseQuestions(JSONObject payload, ChatCallback tag) throws JSONException {
        // Entries keep their array order; if any entry lacks a question or an answer, the whole
        // list is dropped because the throw comes before onFaqsLoaded.
        List<Faq> faqs = new LinkedList<>();
        JSONArray array = payload.getJSONArray("questions");

        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            String question = item.getString("question");
            String answer = item.getString("answer");

            Faq faq = new Faq(question, answer);
            faqs.add(faq);
        }

        tag.onFaqsLoaded(faqs);
    }

    private void parseHelpMessages(JSONObject payload, ChatCallback tag) throws JSONException {
        JSONArray array = payload.getJSONArray("messages");

        List<ChatMessage> messages = new LinkedList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);

            String nick = item.getString("nick");
            String encodedMessage = item.getString("text");
            // Message text arrives encoded and is decoded through ByteCodec.decodeText before
            // being wrapped.
            String message = ByteCodec.decodeText(encodedMessage);

            ChatMessage chatMessage = ChatMessage.ofSupport(nick, message);
            messages.add(chatMessage);
        }

        // "commands" is required even when empty; if it is absent, the messages already parsed are
        // discarded along with it.
        JSONArray commandsArray = payload.getJSONArray("commands");
        List<String> commands = new LinkedList<>();
        for (int i = 0; i < commandsArray.length(); i++) {
            String command = commandsArray.getString(i);
            commands.add(command);
        }

        tag.onMessagesLoaded(messages, commands);
    }

    private void parseUsername(JSONObject response, AuthListener tag) throws JSONException {
        String username = response.getString("username");
        tag.onLoggedIn(username);
    }

    /**
     * Reads the same five fields for both endpoints, with the username taken from the response. An
     * endpoint that is neither reads them and calls nothing.
     */
    private void parseRegisterOrRefresh(Request request, JSONObject response, AuthListener tag) throws JSONException {
        String authToken = response.getString("token");
        int authTokenExpires = response.getInt("expire");
        String permanentToken = response.getString("permanentToken");
        String username = response.getString("username");
        boolean isAutoSet = response.getBoolean("isAutoGenerated");

        if (request.endpoint.code == ApiEndpoint.REGISTER.code) {
            tag.onRegisteredWithUser(authToken, authTokenExpires, permanentToken, isAutoSet, username);
        }
        else if (request.endpoint.code == ApiEndpoint.REFRESH_TOKEN.code) {
            tag.onTokenRefreshed(authToken, authTokenExpires, permanentToken, isAutoSet, username);
        }
    }

    private void parseAuthResult(Request request, JSONObject response, AuthListener tag) throws JSONException {
        String authToken = response.getString("token");
        int authTokenExpires = response.getInt("expire");
        String permanentToken = response.getString("permanentToken");
        boolean isAutoSet = response.getBoolean("isAutoGenerated");
        // Unlike the register and refresh parser, the username comes from the request's parameter,
        // not from the response.
        String username = request.getParam("username");

        tag.onTokenAndUser(authToken, authTokenExpires, permanentToken, isAutoSet, username);
    }

    /**
     * Builds one ServerLocation per available country, holding its servers as Profiles, plus a
     * code-only entry for each unavailable country. For example, two available countries with
     * three servers each give two locations holding six profiles, and ["de"] in the unavailable
     * array gives one code-only location.
     */
    private void parseCountries(JSONObject response, ConnectionCallback tag) throws JSONException {
        String username = response.getString("connectionUsername");
        String password = response.getString("connectionPassword");

        ArrayList<ServerLocation> locations = new ArrayList<>();

        JSONArray countries = response.getJSONArray("countriesAvailable");
        for (int a = 0; a < countries.length(); a++) {
            JSONObject country = countries.getJSONObject(a);

            String countryCode = country.getString("code");
            boolean p2p = country.getBoolean("p2p");
            int countryOrder = country.getInt("priority");

            List<Profile> profiles = new ArrayList<>();
            JSONArray servers = country.getJSONArray("servers");
            for (int b = 0; b < servers.length(); b++) {
                JSONObject server = servers.getJSONObject(b);

                String publicId = server.getString("id");
                String name = server.getString("name");
                String ip = server.getString("ip");
                // ip2 and dpi may be absent: optString and optBoolean return defaults where the
                // other getters would throw.
                String ip2 = server.optString("ip2");
                String port = server.getString("port");
                int priority = server.getInt("priority");
                boolean dpi = server.optBoolean("dpi");

                Profile profile = new Profile(publicId, name, ip, ip2, port, priority, dpi);
                profiles.add(profile);
            }

            ServerLocation serverLocation = new ServerLocation(countryCode, p2p, countryOrder, profiles);
            locations.add(serverLocation);
        }

        JSONArray unavailableArray = response.getJSONArray("countriesUnavailable");
        // The list is presized to the array length, since it gets exactly one entry per code.
        ArrayList<ServerLocation> unavailable = new ArrayList<>(unavailableArray.length());
        for (int i = 0; i < unavailableArray.length(); i++) {
            String code = unavailableArray.getString(i);
            ServerLocation location = new ServerLocation(code);
            unavailable.add(location);
        }

        tag.onServersInfo(username, password, locations, unavailable);
    }

    private void parsePaymentDetails(JSONObject response, PaymentListener tag) throws JSONException {
        List<PaymentDetails> paymentOptions = new ArrayList<>();

        String payUrl = response.getString("payUrl");
        // This top-level bonus is separate from the bonus field each subscription carries.
        int vpnBonus = response.getInt("bonus");

        JSONArray array = response.optJSONArray("subscriptions");
        // Subscriptions are added in array order, and each needs all six fields or the whole load
        // is dropped.
        for (int a = 0; a < array.length(); a++) {
            JSONObject sub = array.getJSONObject(a);
            String type = sub.getString("type");
            String code = sub.getString("code");
            String name = sub.getString("name");
            String sku = sub.getString("product");
            String localPrice = sub.getString("localPrice");
            int bonus = sub.getInt("bonus");

            PaymentDetails paymentDetails = new PaymentDetails(type, code, name, sku, localPrice, bonus);
            paymentOptions.add(paymentDetails);
        }

        tag.onPaymentDetailsLoaded(payUrl, vpnBonus, paymentOptions);
    }

    private void parseVpnConfig(JSONObject response, ConnectionCallback tag) throws JSONException {
        // All four config values are read as strings, port included.
        String key = response.getString("key");
        String ifconfig = response.getString("ifconfig");
        String remote = response.getString("remote");
        String port = response.getString("port");

        ConfigData config = new ConfigData(key, ifconfig, remote, port);
        tag.onConfigInfo(config);
    }

    private void parseAdsFlag(JSONObject payload, ConnectionCallback tag) throws JSONException {
        boolean areAdsUsed = payload.getBoolean("ads");
        tag.onAdMobResult(areAdsUsed);
    }

    private void parseConnectionForwardings(JSONObject response, ConnectionCallback tag) throws JSONException {
        ArrayList<TrafficInfo> trafficInfos = new ArrayList<>();

        // Unlike parseForwardings, a missing "forwardings" key here throws, so no listener call
        // happens.
        JSONArray array = response.getJSONArray("forwardings");
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            String ip = item.getString("ip");
            String inPort = item.getString("inPort");
            String outPort = item.getString("outPort");

            TrafficInfo trafficInfo = new TrafficInfo(ip, inPort, outPort);
            trafficInfos.add(trafficInfo);
        }

        tag.onForwardings(trafficInfos);
    }

    private void parseForwardings(JSONObject response, SettingsCallback tag) throws JSONException {
        ArrayList<ForwardingRule> rules = new ArrayList<>();

        // A missing "forwardings" key yields an empty list, so the listener is still told the list
        // is empty rather than hearing nothing.
        if (response.has("forwardings")) {
            JSONArray array = response.getJSONArray("forwardings");
            for (int a = 0; a < array.length(); a++) {
                JSONObject forwarding = array.getJSONObject(a);
                String localAddress = forwarding.getString("in");
                String remoteAddress = forwarding.getString("out");

                ForwardingRule forwardingRule = new ForwardingRule(localAddress, remoteAddress);
                rules.add(forwardingRule);
            }
        }

        tag.onListUpdated(rules);
    }

    /**
     * The token response supplies only the token and its expiry; no permanent token or username is
     * read here.
     */
    private void parseAuthToken(JSONObject response, AuthListener tag) throws JSONException {
        String authToken = response.getString("token");
        int authTokenExpires = response.getInt("expire");
        tag.onTokenIssued(authToken, authTokenExpires);
    }

}
