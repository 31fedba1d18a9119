package stubs.server;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sim.hidevpn.api.ApiEndpoint;
import sim.hidevpn.api.RequestTag;
import sim.hidevpn.api.request.Endpoint;
import sim.hidevpn.api.request.Request;
import sim.hidevpn.response.ResponseHandler;

@RunWith(RobolectricTestRunner.class)
public class TmpContractTest {
    static List<String> calls = new ArrayList<>();
    static OkHttpClient http = new OkHttpClient();

    static RequestTag tag(Class<?>... types) {
        return (RequestTag) Proxy.newProxyInstance(TmpContractTest.class.getClassLoader(), types, (p, m, args) -> {
            String s = m.getName() + (args == null ? "[]" : Arrays.deepToString(args));
            calls.add(s.length() > 300 ? s.substring(0, 300) + "..." : s);
            return null;
        });
    }

    static String call(ApiServer s, String token, Endpoint ep, String body, RequestTag tag, String... params) throws Exception {
        Request r = new Request(ep);
        for (int i = 0; i < params.length; i += 2) r.addParam(params[i], params[i + 1]);
        r.setBody(body);
        if (body != null) r.setPayload(body);
        String path = ep.secure ? String.format(ep.path, body) : ep.path;
        HttpUrl.Builder u = HttpUrl.parse(s.getUrl() + "/v2/" + path).newBuilder();
        if (token != null) u.addQueryParameter("token", token);
        u.addQueryParameter("agent", "test");
        okhttp3.Request.Builder b = new okhttp3.Request.Builder();
        if (ep.method == Endpoint.HttpMethod.GET) {
            for (int i = 0; i < params.length; i += 2) u.addQueryParameter(params[i], params[i + 1]);
        } else {
            FormBody.Builder f = new FormBody.Builder();
            for (int i = 0; i < params.length; i += 2) f.add(params[i], params[i + 1]);
            b.post(f.build());
        }
        Response resp = http.newCall(b.url(u.build()).build()).execute();
        String text = resp.body().string();
        calls.clear();
        boolean handled = new ResponseHandler().onResponse(r, resp.code(), text, tag);
        String out = ep.path + " -> " + resp.code() + " handled=" + handled + " " + calls;
        System.out.println(out);
        return text;
    }

    @Test
    public void contract() throws Exception {
        ApiServer s = new ApiServer();
        s.start(0);
        RequestTag auth = tag(sim.hidevpn.auth.AuthListener.class);
        RequestTag conn = tag(sim.hidevpn.connection.ConnectionCallback.class);
        RequestTag chat = tag(sim.hidevpn.help.ChatCallback.class);
        RequestTag set = tag(sim.hidevpn.settings.SettingsCallback.class);
        RequestTag pay = tag(sim.hidevpn.payment.PaymentListener.class);
        RequestTag upd = tag(sim.hidevpn.update.UpdateListener.class);
        String t = call(s, null, ApiEndpoint.TOKEN, null, auth, "device", "d1").replaceAll(".*\"token\":\"([^\"]+)\".*", "$1");
        String acc = s.accountOfToken(t);
        call(s, t, ApiEndpoint.COUNTRIES, null, conn, "protocol", "openvpn");
        call(s, t, ApiEndpoint.TRAFFIC_PLAN, null, conn);
        call(s, t, ApiEndpoint.TRAFFIC_USAGE, null, conn);
        call(s, t, ApiEndpoint.LOCATION, null, conn);
        String cert = call(s, t, ApiEndpoint.CERTIFICATE, null, conn).replaceAll(".*\"cert\":\"([^\"]+)\".*", "$1");
        System.out.println("credential -> " + s.accountOfCredential("cert", java.util.Base64.getDecoder().decode(cert)));
        call(s, t, ApiEndpoint.OPENVPN_CONFIG, null, conn, "server", "de-2", "transport", "tcp");
        call(s, t, ApiEndpoint.OPENVPN_CONFIG, null, conn, "server", "jp-1", "transport", "tcp");
        s.vpnSession(acc, "127.0.0.2", true);
        call(s, t, ApiEndpoint.IPS, null, conn);
        call(s, t, ApiEndpoint.CONNECTION_STATUS, "127.0.0.3", conn);
        call(s, t, ApiEndpoint.LOCATION, null, conn);
        call(s, t, ApiEndpoint.ADS, null, conn, "server", "de-1", "auto", "false", "fastest", "de-1");
        call(s, t, ApiEndpoint.IGNORED, null, conn, "malwareProtection", "false");
        call(s, t, ApiEndpoint.IS_ONLINE, null, chat);
        call(s, t, ApiEndpoint.QUESTIONS, null, chat);
        s.addOperatorMessage(acc, "Op", "Hello");
        s.addOperatorCommand(acc, "log");
        call(s, t, ApiEndpoint.UNREAD, null, chat);
        call(s, t, ApiEndpoint.SEND_MESSAGE, null, chat, "message", "hi");
        call(s, t, ApiEndpoint.LIST_READ, null, chat, "deviceInfo", "x", "email", "a@denied.test", "name", "long enough text");
        call(s, t, ApiEndpoint.LIST_READ, null, chat, "deviceInfo", "x", "email", "a@ok.test", "name", "long enough text");
        call(s, t, ApiEndpoint.SILENT, null, null, "command", "log", "result", "abc");
        call(s, t, ApiEndpoint.CHANGE_ENDPOINT, null, set, "out", "8080");
        call(s, t, ApiEndpoint.FORWARDINGS, null, set);
        call(s, t, ApiEndpoint.REMOVE_FORWARDING, null, set, "in", "40000", "out", "8081");
        call(s, t, ApiEndpoint.IP_AUTHORIZATIONS, null, conn);
        call(s, t, ApiEndpoint.UPDATE_FORWARDING, null, set, "in", "40000");
        call(s, t, ApiEndpoint.UPDATE_FORWARDING, null, set, "in", "40000");
        call(s, null, ApiEndpoint.PAYMENT_DETAILS, null, pay);
        call(s, t, ApiEndpoint.PURCHASE, "ptok", pay, "data", "{\"productId\":\"plan_1m\"}", "signature", "sig", "purchaseToken", "ptok");
        s.allowPurchases(true);
        call(s, t, ApiEndpoint.PURCHASE, "ptok", pay, "data", "{\"productId\":\"plan_1m\"}", "signature", "sig", "purchaseToken", "ptok");
        call(s, null, ApiEndpoint.CHECK_UPDATES, null, upd, "versionCode", "87");
        call(s, t, ApiEndpoint.CURRENT_USER, null, auth, "email", "bad");
        call(s, t, ApiEndpoint.CURRENT_USER, null, auth, "email", "me@x.test");
        call(s, t, ApiEndpoint.CURRENT_USER, null, auth, "email", "me2@x.test");
        call(s, null, ApiEndpoint.REFRESH_TOKEN, null, auth, "device", "d1", "username", "me@x.test", "password", "pw");
        String r = call(s, null, ApiEndpoint.REFRESH_TOKEN, null, auth, "device", "d1", "username", "u@x.test", "password", "pw");
        String pt = r.replaceAll(".*\"permanentToken\":\"([^\"]+)\".*", "$1");
        call(s, null, ApiEndpoint.REGISTER, null, auth, "permanentToken", pt);
        call(s, null, ApiEndpoint.REGISTER, null, auth, "permanentToken", "nope");
        call(s, null, ApiEndpoint.LOGIN, null, auth, "device", "d1", "username", "u@x.test", "password", "bad");
        call(s, null, ApiEndpoint.LOGIN, null, auth, "device", "d1", "username", "zz@x.test", "password", "bad");
        call(s, null, ApiEndpoint.LOGIN, null, auth, "device", "d1", "username", "u@x.test", "password", "pw");
        s.ban(s.accountOfUser("u@x.test"));
        call(s, null, ApiEndpoint.LOGIN, null, auth, "device", "d1", "username", "u@x.test", "password", "pw");
        String t2 = call(s, null, ApiEndpoint.TOKEN, null, auth, "device", "d2").replaceAll(".*\"token\":\"([^\"]+)\".*", "$1");
        s.expireToken(t2);
        call(s, t2, ApiEndpoint.COUNTRIES, null, conn, "protocol", "openvpn");
        call(s, null, ApiEndpoint.TOKEN, null, auth, "device", "d2");
        t2 = call(s, null, ApiEndpoint.TOKEN, null, auth, "device", "d2").replaceAll(".*\"token\":\"([^\"]+)\".*", "$1");
        System.out.println("same account after expiry: " + s.accountOfToken(t2));
        s.revokeToken(t2);
        call(s, t2, ApiEndpoint.COUNTRIES, null, conn, "protocol", "openvpn");
        call(s, null, ApiEndpoint.TOKEN, null, auth, "device", "d2");
        t2 = call(s, null, ApiEndpoint.TOKEN, null, auth, "device", "d2").replaceAll(".*\"token\":\"([^\"]+)\".*", "$1");
        System.out.println("new account after revoke: " + s.accountOfToken(t2));
        s.ban(s.accountOfToken(t2));
        call(s, t2, ApiEndpoint.COUNTRIES, null, conn, "protocol", "openvpn");
        call(s, null, ApiEndpoint.TOKEN, null, auth, "device", "d2");
        call(s, null, ApiEndpoint.TOKEN, null, auth, "device", "d1");
        s.stop();
    }
}
