/*
 * Sends every API call from one place and holds back the ones that cannot go yet. Each call builds
 * a Request from name/value pairs and passes it to send, which either hands it to the HTTP client
 * or holds it; the client reports failures to onResult, which holds the request again or gives up.
 * The held list and the timerRunning flag are shared between callers and timer ticks, and both are
 * only touched under the lock on held. Each tick runs refresh, which empties the list and sends
 * everything in it again, and a tick that finds the list empty stops the timer.
 */
package sim.hidevpn.api;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import sim.hidevpn.App;
import sim.hidevpn.api.request.Endpoint;
import sim.hidevpn.api.request.Request;
import sim.hidevpn.api.request.RequestSpec;
import sim.hidevpn.auth.AuthManager;
import sim.hidevpn.cache.UriCacheListener;
import sim.hidevpn.cache.model.PrivateUri;
import sim.hidevpn.request.ApiClient;
import sim.hidevpn.request.HttpApiClient;
import sim.hidevpn.response.ResponseCallback;
import sim.hidevpn.response.ResponseHandler;
import sim.hidevpn.utils.RepeatingTimer;

/**
 * The app's API: builds each request and sends it through HttpApiClient; replies go to a
 * ResponseHandler, which passes them to the tag. Requests that failed, and private requests
 * waiting for a token, are held and sent again on the timer. A request that failed MAX_ATTEMPTS
 * times is given up, and its tag hears the error with code NO_RESPONSE.
 */
public class ApiService implements AuthManager.AuthApi, ApiClient.Callback {
    /**
     * Passed to RepeatingTimer as its interval, so held requests wait at least one interval before
     * being sent again.
     */
    private static final int RETRY_INTERVAL = 5000;
    /**
     * Attempts are counted on the Request itself: starting from 0, the first two failures raise it
     * to 1 and 2 and hold the request, and the third raises it to 3 and gives up.
     */
    private static final int MAX_ATTEMPTS = 3;
    /**
     * The error code reported when a request is given up; no HTTP status takes the value 0.
     */
    private static final int NO_RESPONSE = 0;

    public final String userAgent;
    private final int versionCode;

    private final HttpApiClient client;
    private final ResponseHandler handler;
    private final RepeatingTimer timer;
    /**
     * Requests waiting for the next tick; guarded, together with timerRunning, by synchronizing on
     * this list.
     */
    private final List<RequestSpec> held = new ArrayList<>();
    private boolean timerRunning;

    /**
     * Must be built on a thread with a Looper (the main thread): the timer ticks there.
     */
    public ApiService(Context context) {
        PackageInfo info = null;
        try {
            info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        // Falls back to 0 when the package lookup failed, and checkForUpdates sends that 0 as the
        // current version.
        versionCode = info != null ? info.versionCode : 0;
        // For example "<package>/1.4 (Android 8.0)"; without package info the version part is
        // empty, giving "<package>/ (Android 8.0)".
        userAgent = context.getPackageName() + '/' + (info != null ? info.versionName : "")
                + " (Android " + Build.VERSION.RELEASE + ')';
        // Passing this makes the client report each result to onResult, where the retries are
        // decided.
        client = new HttpApiClient(this);
        handler = new ResponseHandler();
        timer = new RepeatingTimer(RETRY_INTERVAL, new RepeatingTimer.TickListener() {
            @Override
            public void onTick() {
                refresh();
            }
        });
    }

    /**
     * Name/value pairs; a null value leaves its parameter out.
     */
    private static Request request(Endpoint endpoint, String... params) {
        Request request = new Request(endpoint);
        // Params must come in pairs, since an odd count reads past the end of the array and
        // throws. For example, ("a", "1", "b", null) adds only a=1.
        for (int i = 0; i < params.length; i += 2) {
            if (params[i + 1] != null) {
                request.addParam(params[i], params[i + 1]);
            }
        }
        return request;
    }

    private void send(Request request, RequestTag tag) {
        // Every request shares the one client, and the handler serves as its callback.
        send(new RequestSpec(request, client, handler, tag));
    }

    private void send(RequestSpec spec) {
        // Only private endpoints wait for a token, and such a request is held until a tick finds a
        // valid one; public endpoints go out at once.
        if (spec.request.endpoint.visibility == Endpoint.Visibility.PRIVATE && !App.getAuth().hasValidToken()) {
            hold(spec);
        } else {
            spec.client.sendRequest(spec.request, spec.callback, spec.tag);
        }
    }

    private void hold(RequestSpec spec) {
        synchronized (held) {
            held.add(spec);
            // Only the first hold after the timer stopped restarts it; later holds join the tick
            // already scheduled.
            if (!timerRunning) {
                timerRunning = true;
                // restart also drops a tick left queued by the stop in refresh
                timer.restart();
            }
        }
    }

    /**
     * Timer tick: sends every held request again; a tick with nothing held stops the timer.
     */
    void refresh() {
        List<RequestSpec> specs;
        synchronized (held) {
            // The timer stops on the first tick that finds nothing held, so it runs one extra tick
            // after the last resend.
            if (held.isEmpty()) {
                timerRunning = false;
                timer.stop();
                return;
            }
            // The list is copied and cleared before anything is sent, and sending happens outside
            // the lock. send can call hold, which adds to held, so iterating held directly would
            // modify the list under its own iterator.
            specs = new ArrayList<>(held);
            held.clear();
        }
        for (RequestSpec spec : specs) {
            send(spec);
        }
    }

    @Override
    public void onResult(boolean error, Request request, ApiClient client, ResponseCallback callback, RequestTag tag) {
        // The increment happens before the comparison, so this failure already counts toward
        // MAX_ATTEMPTS.
        if (++request.attempts < MAX_ATTEMPTS) {
            hold(new RequestSpec(request, client, callback, tag));
        } else {
            // The tag may be null for calls made without a listener.
            callback.onErrorResponse(request, NO_RESPONSE, tag);
        }
    }

    /**
     * Drops the held requests of this tag; requests already on the network still answer.
     */
    public void cancelRequests(RequestTag tag) {
        synchronized (held) {
            Iterator<RequestSpec> it = held.iterator();
            while (it.hasNext()) {
                // Tags are compared by identity, and cancelRequests(null) drops every held request
                // that was sent without a tag.
                if (it.next().tag == tag) {
                    it.remove();
                }
            }
        }
    }

    /**
     * Cancels the requests on the network (the connection changed); they fail and are sent again.
     */
    public void resetClient() {
        client.cancelAll();
    }

    public void get(String url, ResponseListener listener) {
        // Goes straight to the client, without send, so there is no token check, no holding and no
        // retry.
        client.fetchUrl(url, listener);
    }

    /**
     * A private uri works when its server answers at all.
     */
    public void probe(PrivateUri uri, UriCacheListener listener) {
        // Like get, this bypasses send, so a failed probe is reported once through ProbeListener
        // and is not retried.
        client.fetchUrl(uri.url, new ProbeListener(uri, listener));
    }

    // AuthManager.AuthApi

    @Override
    public void requestCode(String email, RequestTag listener) {
        send(request(ApiEndpoint.CURRENT_USER, "email", email), listener);
    }

    @Override
    public void refreshToken(String devToken, RequestTag listener) {
        send(request(ApiEndpoint.REGISTER, "permanentToken", devToken), listener);
    }

    @Override
    public void loginWithDevice(String id, String username, String password, String devToken, RequestTag listener) {
        send(request(ApiEndpoint.LOGIN, "device", id, "username", username, "password", password,
                "permanentToken", devToken), listener);
    }

    @Override
    public void registerWithDevice(String id, String username, String password, String devToken, RequestTag listener) {
        send(request(ApiEndpoint.REFRESH_TOKEN, "device", id, "username", username, "password", password,
                "permanentToken", devToken), listener);
    }

    @Override
    public void createToken(String id, RequestTag listener) {
        send(request(ApiEndpoint.TOKEN, "device", id), listener);
    }

    // ConnectionManager

    public void requestServers(String protocol, RequestTag listener) {
        send(request(ApiEndpoint.COUNTRIES, "protocol", protocol), listener);
    }

    public void requestTime(RequestTag listener) {
        send(request(ApiEndpoint.TRAFFIC_PLAN), listener);
    }

    public void reloadTime(RequestTag listener) {
        send(request(ApiEndpoint.TRAFFIC_USAGE), listener);
    }

    public void requestAuthInfo(RequestTag listener) {
        send(request(ApiEndpoint.LOCATION), listener);
    }

    public void requestHosts(RequestTag listener) {
        send(request(ApiEndpoint.IPS), listener);
    }

    /**
     * The ip fills the templated path.
     */
    public void requestProfile(String ip, RequestTag listener) {
        Request request = request(ApiEndpoint.CONNECTION_STATUS);
        request.setBody(ip);
        send(request, listener);
    }

    public void requestProfiles(RequestTag listener) {
        send(request(ApiEndpoint.IP_AUTHORIZATIONS), listener);
    }

    public void requestCertificate(RequestTag listener) {
        send(request(ApiEndpoint.CERTIFICATE), listener);
    }

    public void requestConfig(String server, String transport, RequestTag listener) {
        send(request(ApiEndpoint.OPENVPN_CONFIG, "server", server, "transport", transport), listener);
    }

    public void requestConnect(String server, boolean auto, String fastest, RequestTag listener) {
        // auto is sent as "true" or "false", and a null server or fastest is left out of the
        // request.
        send(request(ApiEndpoint.ADS, "server", server, "auto", String.valueOf(auto), "fastest", fastest), listener);
    }

    public void disableMalwareProtection(RequestTag listener) {
        send(request(ApiEndpoint.IGNORED, "malwareProtection", "false"), listener);
    }

    public void reportConnectionFailure(String server, boolean auto, String transport, String protocol, String port) {
        // Sent with a null tag, so no listener hears the answer by tag and only
        // cancelRequests(null) can drop it while it is held.
        send(request(ApiEndpoint.SILENT, "server", server, "auto", String.valueOf(auto),
                "transport", transport, "protocol", protocol, "port", port), null);
    }

    // ChatManager

    public void fetchConnectionState(RequestTag listener) {
        send(request(ApiEndpoint.IS_ONLINE), listener);
    }

    public void fetchFaqs(RequestTag listener) {
        send(request(ApiEndpoint.QUESTIONS), listener);
    }

    public void fetchMessages(RequestTag listener) {
        send(request(ApiEndpoint.UNREAD), listener);
    }

    public void sendMessage(String message, RequestTag listener) {
        send(request(ApiEndpoint.SEND_MESSAGE, "message", message), listener);
    }

    /**
     * Opens a support ticket.
     */
    public void openTicket(String deviceInfo, String email, String message, RequestTag listener) {
        send(request(ApiEndpoint.LIST_READ, "deviceInfo", deviceInfo, "email", email, "name", message), listener);
    }

    public void sendCommandResult(String command, String result) {
        send(request(ApiEndpoint.SILENT, "command", command, "result", result), null);
    }

    // SettingsManager

    public void loadPortForwardings(RequestTag listener) {
        send(request(ApiEndpoint.FORWARDINGS), listener);
    }

    /**
     * Asks for a new rule to the given port.
     */
    public void addPortForwarding(String outPort, RequestTag listener) {
        send(request(ApiEndpoint.CHANGE_ENDPOINT, "out", outPort), listener);
    }

    /**
     * Points the rule of inPort at a new port.
     */
    public void editPortForwarding(String inPort, String outPort, RequestTag listener) {
        send(request(ApiEndpoint.REMOVE_FORWARDING, "in", inPort, "out", outPort), listener);
    }

    /**
     * Removes the rule of inPort.
     */
    public void removePortForwarding(String inPort, RequestTag listener) {
        send(request(ApiEndpoint.UPDATE_FORWARDING, "in", inPort), listener);
    }

    // PaymentManager

    public void requestPaymentDetails(RequestTag listener) {
        send(request(ApiEndpoint.PAYMENT_DETAILS), listener);
    }

    /**
     * The purchase token is the payload the listener hears back, on success and failure.
     */
    public void verifyPurchase(String data, String signature, String token, RequestTag listener) {
        Request request = request(ApiEndpoint.PURCHASE, "data", data, "signature", signature, "purchaseToken", token);
        request.setPayload(token);
        send(request, listener);
    }

    // UpdateManager

    public void checkForUpdates(RequestTag listener) {
        // versionCode is read once in the constructor.
        send(request(ApiEndpoint.CHECK_UPDATES, "versionCode", String.valueOf(versionCode)), listener);
    }

    /**
     * Binds one probed uri to the cache listener, so the listener learns which uri succeeded or
     * failed.
     */
    private static class ProbeListener implements ResponseListener {
        private final PrivateUri uri;
        private final UriCacheListener listener;

        ProbeListener(PrivateUri uri, UriCacheListener listener) {
            this.uri = uri;
            this.listener = listener;
        }

        @Override
        public void onSuccess(String data) {
            listener.onProbeSucceeded(uri);
        }

        @Override
        public void onFailure() {
            listener.onProbeFailed(uri);
        }
    }
}
