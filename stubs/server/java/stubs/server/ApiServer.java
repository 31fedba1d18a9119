/*
 * Stand-in for the app's API server. It answers the app's commands under /v2/ (see
 * sim.hidevpn.api.ApiEndpoint) from its own state and its data files in stubs/server/data, and
 * holds the VPN side the VPN port (VpnGateway) asks about. Tests use it in-process and call the
 * public hooks below; main(args) runs it alone: java stubs.server.ApiServer [port].
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServer {

    /** A refusal: the HTTP status the app reads as an error code. */
    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        ApiError(int code) {
            super(null, null, false, false);
            this.code = code;
        }
    }

    // Codes the app reads (528: get a new token and send again; 500: any other refusal)
    static final int NEW_TOKEN_NEEDED = 528, INVALID_EMAIL = 530, EMAIL_DENIED = 531, NAME_TAKEN = 532,
            UNKNOWN_USER = 533, BANNED = 534, WRONG_PASSWORD = 535, ALREADY_REGISTERED = 538,
            TOKEN_EXPIRED = 543, TICKET_EMAIL_REJECTED = 547, REFUSED = 500;

    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@(?:[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?\\.)+[A-Za-z]{2,}");
    private static final Pattern PRODUCT_ID = Pattern.compile("\"productId\"\\s*:\\s*\"([^\"]+)\"");

    /** A session token (or a permanent device token) and the device it was given to. */
    private static final class Token {
        final Account account;
        final String device;
        long expires;
        boolean revoked;

        Token(Account account, String device, long expires) {
            this.account = account;
            this.device = device;
            this.expires = expires;
        }
    }

    private final Catalog catalog;
    private final Certificates certificates;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Account> deviceAccounts = new HashMap<>();
    private final Map<String, Token> tokens = new HashMap<>();
    private final Map<String, Token> deviceTokens = new HashMap<>();
    /** The last session token of each device, until TOKEN has told it that the token ended. */
    private final Map<String, Token> lastTokens = new HashMap<>();
    private final List<String> usedPurchases = new ArrayList<>();
    private final List<Map<String, String>> tickets = new ArrayList<>();
    private final List<String> deniedDomains = new ArrayList<>();

    private HttpServer http;
    private ExecutorService executor;
    private VpnGateway gateway;
    private int nextInPort = 40000;
    private int vpnPort;
    private boolean online;
    private boolean ads;
    private boolean purchasesAllowed;
    private Date certificateStart;
    private int versionCode;
    private String versionName;
    private String changelog;

    /** A server on the data files in dir. */
    public ApiServer(File dir) throws Exception {
        catalog = new Catalog(dir);
        certificates = new Certificates();
        vpnPort = catalog.intSetting("vpn.port");
        versionCode = catalog.intSetting("version.code");
        versionName = catalog.setting("version.name");
        changelog = catalog.setting("version.changelog");
        for (String d : catalog.setting("email.deniedDomains").split("[,\\s]+")) {
            if (!d.isEmpty()) {
                deniedDomains.add(d.toLowerCase(Locale.US));
            }
        }
    }

    /** A server on stubs/server/data (or the folder the system property stubs.server.data names). */
    public ApiServer() throws Exception {
        this(new File(System.getProperty("stubs.server.data", "stubs/server/data")));
    }

    public static void main(String[] args) throws Exception {
        ApiServer server = new ApiServer();
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("Stand-in API server listening on " + server.getUrl()
                + " (VPN port " + server.vpnPort + " on the servers' 127.0.0.x addresses)");
    }

    /**
     * Listens on 127.0.0.1:port (0 picks a free port) and starts the VPN port on every server
     * address (on the data file's vpn.port; 0 picks a free one).
     */
    public void start(int port) throws IOException {
        List<String> addresses = new ArrayList<>();
        for (Catalog.Country c : catalog.countries) {
            for (Catalog.Server s : c.servers) {
                addresses.addAll(s.addresses());
            }
        }
        gateway = VpnGateway.start(this, addresses, vpnPort);
        vpnPort = gateway.getPort();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-api");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.start();
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
            http = null;
            executor.shutdown();
        }
        if (gateway != null) {
            gateway.stop();
            gateway = null;
        }
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** The url the app is given for this server (the app appends /v2/). */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String body;
        try {
            Map<String, String> p = new HashMap<>();
            readParams(ex.getRequestURI().getRawQuery(), p);
            readParams(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
            String path = ex.getRequestURI().getPath();
            String host = ex.getRequestHeaders().getFirst("Host");
            String remote = ex.getRemoteAddress().getAddress().getHostAddress();
            Object response;
            synchronized (this) {
                response = answer(path, p, "http://" + host, remote);
            }
            body = Json.write(Json.obj("response", response));
        } catch (ApiError e) {
            status = e.code;
            body = Json.write(Json.obj("error", e.code));
        } catch (RuntimeException e) {
            status = REFUSED;
            body = Json.write(Json.obj("error", String.valueOf(e)));
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void readParams(String encoded, Map<String, String> into) {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            into.putIfAbsent(name, value);
        }
    }

    /** The response object of a command, or an ApiError. GET and POST are answered alike. */
    private Object answer(String path, Map<String, String> p, String base, String remote) {
        if (path.equals("/") || path.equals("/call")) {
            // what a probe of the server's url (UriCache.probe) gets
            return Json.obj("api", "v2");
        }
        if (!path.startsWith("/v2/")) {
            throw new ApiError(404);
        }
        String command = path.substring(4);
        long now = System.currentTimeMillis();
        if (command.startsWith("connection-status/")) {
            return connectionStatus(account(p, now), command.substring("connection-status/".length()));
        }
        switch (command) {
            case "token": return token(p, now);
            case "register": return register(p, now);
            case "login": return login(p, now);
            case "refresh-token": return registerUser(p, now);
            case "payment-details": return paymentDetails(base);
            case "check-updates": return Json.obj("versionCode", versionCode, "versionName", versionName,
                    "downloadUrl", base + "/download/" + versionName + ".apk", "changelog", changelog);
        }
        Account a = account(p, now);
        switch (command) {
            case "current-user": return alias(a, p);
            case "check-username": return checkUsername(p.get("username"));
            case "countries": return countries(a, now);
            case "certificate": return certificate(a);
            case "location": return location(a, remote);
            case "ips": return ips(a, remote);
            case "traffic-plan": return Json.obj("plan", a.hasPaidTime(now) ? "paid" : "free",
                    "secondsAvailable", a.secondsLeft(now), "hours", a.bonusHours);
            case "traffic-usage": return useBonusHour(a, now);
            case "openvpn-config": return openVpnConfig(a, p, now);
            case "ads": return Json.obj("ads", ads);
            case "ignored":
            case "silent": return report(a, command, p);
            case "ip-authorizations": return ipAuthorizations(a);
            case "is-online": return Json.obj("isOnline", online);
            case "unread": return unread(a);
            case "send-message": return sendMessage(a, p);
            case "list-read": return ticket(a, p);
            case "questions": return questions();
            case "purchase": return purchase(a, p, now);
            case "forwardings": return forwardings(a);
            case "change-endpoint": return addForwarding(a, p);
            case "update-forwarding": return removeForwarding(a, p);
            case "remove-forwarding": return editForwarding(a, p);
        }
        throw new ApiError(404);
    }

    private String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x & 0xff));
        }
        return s.toString();
    }

    // ---------------------------------------------------------------- accounts and tokens

    private Account newAccount() {
        String id = "acc" + (accounts.size() + 1);
        Account a = new Account(id, "vpn-" + id, randomHex(8));
        a.addTime(System.currentTimeMillis(), catalog.intSetting("account.seconds"), false);
        a.bonusHours = catalog.intSetting("account.bonusHours");
        accounts.put(id, a);
        return a;
    }

    /**
     * The account of the request's session token: 528 (get a new token) when the token is
     * unknown, expired or revoked, 534 when the account is banned.
     */
    private Account account(Map<String, String> p, long now) {
        Token t = tokens.get(p.get("token"));
        if (t == null || t.revoked || t.expires <= now) {
            throw new ApiError(NEW_TOKEN_NEEDED);
        }
        if (t.account.banned) {
            throw new ApiError(BANNED);
        }
        return t.account;
    }

    private String newToken(Account a, String device, long now) {
        String token = randomHex(16);
        Token t = new Token(a, device, now + catalog.intSetting("token.ttl") * 1000L);
        tokens.put(token, t);
        if (device != null) {
            lastTokens.put(device, t);
        }
        return token;
    }

    /**
     * Signs the device in to account a with a permanent token (REGISTER). TOKEN stays with the
     * device's own account, which the app asks for once it has signed out.
     */
    private String newDeviceToken(Account a, String device) {
        String token = randomHex(24);
        deviceTokens.put(token, new Token(a, device, Long.MAX_VALUE));
        return token;
    }

    private Map<String, Object> session(Account a, String device, String deviceToken, long now, boolean withUsername) {
        Map<String, Object> r = Json.obj("token", newToken(a, device, now), "expire", catalog.intSetting("token.ttl"),
                "permanentToken", deviceToken);
        if (withUsername) {
            r.put("username", a.username);
        }
        r.put("isAutoGenerated", a.autoGenerated);
        return r;
    }

    private Account userByName(String username) {
        for (Account a : accounts.values()) {
            if (username != null && username.equalsIgnoreCase(a.username)) {
                return a;
            }
        }
        return null;
    }

    /** 530 not an e-mail, 531 denied domain, 532 taken; else the address. */
    private String checkEmail(String email, Account self) {
        if (email == null || !EMAIL.matcher(email.trim()).matches()) {
            throw new ApiError(INVALID_EMAIL);
        }
        email = email.trim();
        if (isDenied(email)) {
            throw new ApiError(EMAIL_DENIED);
        }
        Account owner = userByName(email);
        if (owner != null && owner != self) {
            throw new ApiError(NAME_TAKEN);
        }
        return email;
    }

    private boolean isDenied(String email) {
        String domain = email.substring(email.lastIndexOf('@') + 1).toLowerCase(Locale.US);
        return deniedDomains.contains(domain);
    }

    /**
     * TOKEN: a session token for the device's own account (a device account). Once a device's
     * last token was revoked it answers 533 (and the device starts over with a new device
     * account); once it expired, 543. Each is told once.
     */
    private Object token(Map<String, String> p, long now) {
        String device = p.get("device");
        if (device == null || device.isEmpty()) {
            throw new ApiError(REFUSED);
        }
        Token last = lastTokens.get(device);
        if (last != null && (last.revoked || last.expires <= now)) {
            lastTokens.remove(device);
            if (last.revoked) {
                deviceAccounts.remove(device);
                throw new ApiError(UNKNOWN_USER);
            }
            throw new ApiError(TOKEN_EXPIRED);
        }
        Account a = deviceAccounts.get(device);
        if (a == null) {
            a = newAccount();
            a.username = "device-" + a.id.substring(3);
            a.autoGenerated = true;
            deviceAccounts.put(device, a);
        }
        if (a.banned) {
            throw new ApiError(BANNED);
        }
        return Json.obj("token", newToken(a, device, now), "expire", catalog.intSetting("token.ttl"));
    }

    /** REGISTER: a new session token for a permanent token (given by LOGIN and REFRESH_TOKEN). */
    private Object register(Map<String, String> p, long now) {
        String deviceToken = p.get("permanentToken");
        Token d = deviceTokens.get(deviceToken);
        if (d == null) {
            throw new ApiError(UNKNOWN_USER);
        }
        if (d.account.banned) {
            throw new ApiError(BANNED);
        }
        return session(d.account, d.device, deviceToken, now, true);
    }

    /** LOGIN: signs a user in on the device; 533 unknown user, 534 banned, 535 wrong password. */
    private Object login(Map<String, String> p, long now) {
        Account a = userByName(p.get("username"));
        if (a == null || a.password == null) {
            throw new ApiError(a == null ? UNKNOWN_USER : WRONG_PASSWORD);
        }
        if (a.banned) {
            throw new ApiError(BANNED);
        }
        if (!a.password.equals(p.get("password"))) {
            throw new ApiError(WRONG_PASSWORD);
        }
        String device = p.get("device");
        return session(a, device, newDeviceToken(a, device), now, false);
    }

    /** REFRESH_TOKEN: registers a new user with e-mail and password and signs it in on the device. */
    private Object registerUser(Map<String, String> p, long now) {
        String email = checkEmail(p.get("username"), null);
        String password = p.get("password");
        if (password == null || password.isEmpty()) {
            throw new ApiError(REFUSED);
        }
        Account a = newAccount();
        a.username = email;
        a.password = password;
        a.autoGenerated = false;
        String device = p.get("device");
        return session(a, device, newDeviceToken(a, device), now, true);
    }

    /** CURRENT_USER: gives the device account an e-mail alias; 538 once it has a name of its own. */
    private Object alias(Account a, Map<String, String> p) {
        String email = checkEmail(p.get("email"), a);
        if (!a.autoGenerated) {
            throw new ApiError(ALREADY_REGISTERED);
        }
        a.username = email;
        a.autoGenerated = false;
        return Json.obj("username", email);
    }

    private Object checkUsername(String username) {
        checkEmail(username, null);
        return Json.obj("username", username);
    }

    // ---------------------------------------------------------------- time and servers

    private Object useBonusHour(Account a, long now) {
        if (a.bonusHours <= 0) {
            throw new ApiError(REFUSED);
        }
        a.bonusHours--;
        a.addTime(now, 3600, false);
        return Json.obj("secondsAvailable", a.secondsLeft(now), "hours", a.bonusHours);
    }

    private boolean mayUse(Account a, Catalog.Country c, long now) {
        return !c.paidOnly || a.hasPaidTime(now);
    }

    private Object countries(Account a, long now) {
        List<Object> available = new ArrayList<>();
        List<Object> unavailable = new ArrayList<>();
        for (Catalog.Country c : catalog.countries) {
            if (!mayUse(a, c, now)) {
                unavailable.add(c.code);
                continue;
            }
            List<Object> servers = new ArrayList<>();
            for (Catalog.Server s : c.servers) {
                Map<String, Object> server = Json.obj("id", s.id, "name", s.name, "ip", s.ip, "port", vpnPort,
                        "priority", s.priority, "dpi", s.antiDpiOnly);
                if (!s.ip2.isEmpty()) {
                    server.put("ip2", s.ip2);
                }
                servers.add(server);
            }
            available.add(Json.obj("code", c.code, "p2p", c.p2p, "priority", c.priority, "servers", servers));
        }
        return Json.obj("connectionUsername", a.vpnUser, "connectionPassword", a.vpnPassword,
                "countriesAvailable", available, "countriesUnavailable", unavailable);
    }

    private Object certificate(Account a) {
        try {
            Date start = certificateStart != null ? certificateStart : new Date(System.currentTimeMillis() - 60000);
            return Json.obj("cert", Base64.getEncoder().encodeToString(certificates.issue(a.vpnUser, start)));
        } catch (Exception e) {
            throw new ApiError(REFUSED);
        }
    }

    /** OPENVPN_CONFIG: the account's static key and where to use it; refused without time for that server. */
    private Object openVpnConfig(Account a, Map<String, String> p, long now) {
        Catalog.Server s = catalog.serverById(p.get("server"));
        if (s == null || a.secondsLeft(now) == 0 || !mayUse(a, s.country, now)) {
            throw new ApiError(REFUSED);
        }
        if (a.staticKey == null) {
            StringBuilder key = new StringBuilder("-----BEGIN OpenVPN Static key V1-----\n");
            for (int i = 0; i < 16; i++) {
                key.append(randomHex(16)).append('\n');
            }
            a.staticKey = key.append("-----END OpenVPN Static key V1-----\n").toString();
            int n = 4 * Integer.parseInt(a.id.substring(3));
            a.ifconfig = "10.9." + (n / 256 % 256) + "." + (n % 256 + 2) + " 10.9." + (n / 256 % 256) + "." + (n % 256 + 1);
        }
        return Json.obj("key", a.staticKey, "ifconfig", a.ifconfig, "remote", s.ip, "port", String.valueOf(vpnPort));
    }

    /** LOCATION: the exit of the open VPN session, else this machine. */
    private Object location(Account a, String remote) {
        if (a.session != null) {
            return Json.obj("countryCode", a.session.country.code, "city", a.session.country.city,
                    "isVpn", true, "ip", a.sessionIp);
        }
        return Json.obj("countryCode", catalog.setting("home.country"), "city", catalog.setting("home.city"),
                "isVpn", false, "ip", remote);
    }

    /** IPS: the exit address in use and every address of the session's server. */
    private Object ips(Account a, String remote) {
        if (a.session == null) {
            return Json.obj("currentIp", remote, "ips", new ArrayList<>());
        }
        return Json.obj("currentIp", a.sessionIp, "ips", a.session.addresses());
    }

    /** CONNECTION_STATUS: switches the session's exit to another address of its server. */
    private Object connectionStatus(Account a, String ip) {
        if (a.session == null || !a.session.addresses().contains(ip)) {
            throw new ApiError(REFUSED);
        }
        a.sessionIp = ip;
        return Json.obj("currentIp", ip);
    }

    private Object ipAuthorizations(Account a) {
        List<Object> list = new ArrayList<>();
        for (Map.Entry<String, String> e : a.forwardings.entrySet()) {
            list.add(Json.obj("ip", a.session != null ? a.sessionIp : "", "inPort", e.getKey(), "outPort", e.getValue()));
        }
        return Json.obj("forwardings", list);
    }

    private Object report(Account a, String command, Map<String, String> p) {
        if (command.equals("silent") && p.containsKey("command")) {
            a.commandResults.put(p.get("command"), p.get("result"));
        }
        return Json.obj();
    }

    // ---------------------------------------------------------------- help

    private Object questions() {
        List<Object> list = new ArrayList<>();
        for (String[] q : catalog.questions) {
            list.add(Json.obj("question", q[0], "answer", q[1]));
        }
        return Json.obj("questions", list);
    }

    /** UNREAD: the operator's messages (text in Base64) and commands since the last fetch. */
    private Object unread(Account a) {
        List<Object> messages = new ArrayList<>();
        for (String[] m : a.unread) {
            messages.add(Json.obj("nick", m[0],
                    "text", Base64.getEncoder().encodeToString(m[1].getBytes(StandardCharsets.UTF_8))));
        }
        Map<String, Object> r = Json.obj("messages", messages, "commands", new ArrayList<>(a.commands));
        a.unread.clear();
        a.commands.clear();
        return r;
    }

    private Object sendMessage(Account a, Map<String, String> p) {
        String message = p.get("message");
        if (message == null || message.trim().isEmpty()) {
            throw new ApiError(REFUSED);
        }
        a.userMessages.add(message);
        return Json.obj();
    }

    /** LIST_READ: opens a ticket; 547 when the e-mail is not valid or its domain is denied. */
    private Object ticket(Account a, Map<String, String> p) {
        String email = p.get("email");
        if (email == null || !EMAIL.matcher(email.trim()).matches() || isDenied(email.trim())) {
            throw new ApiError(TICKET_EMAIL_REJECTED);
        }
        Map<String, String> t = new LinkedHashMap<>(p);
        t.remove("token");
        t.put("account", a.id);
        tickets.add(t);
        return Json.obj();
    }

    // ---------------------------------------------------------------- payment

    private Object paymentDetails(String base) {
        List<Object> list = new ArrayList<>();
        for (Catalog.Product pr : catalog.products) {
            list.add(Json.obj("type", pr.type, "code", pr.code, "name", pr.name, "product", pr.sku,
                    "localPrice", pr.price, "bonus", pr.bonusDays));
        }
        return Json.obj("payUrl", base + "/pay", "bonus", catalog.intSetting("payment.bonus"), "subscriptions", list);
    }

    /** PURCHASE: refused unless a test allowed purchases; adds the product's days as paid time once per purchase. */
    private Object purchase(Account a, Map<String, String> p, long now) {
        String data = p.get("data");
        Matcher m = PRODUCT_ID.matcher(data == null ? "" : data);
        Catalog.Product product = m.find() ? catalog.productBySku(m.group(1)) : null;
        if (!purchasesAllowed || product == null || usedPurchases.contains(data)) {
            throw new ApiError(REFUSED);
        }
        usedPurchases.add(data);
        a.addTime(now, (product.days + product.bonusDays) * 86400L, true);
        return Json.obj("product", product.sku, "purchaseToken", p.get("purchaseToken"));
    }

    // ---------------------------------------------------------------- port forwarding

    private Object forwardings(Account a) {
        List<Object> list = new ArrayList<>();
        for (Map.Entry<String, String> e : a.forwardings.entrySet()) {
            list.add(Json.obj("in", e.getKey(), "out", e.getValue()));
        }
        return Json.obj("forwardings", list);
    }

    private static String checkPort(String port) {
        try {
            int n = Integer.parseInt(port.trim());
            if (n >= 1 && n <= 65535) {
                return String.valueOf(n);
            }
        } catch (RuntimeException e) {
            // not a number
        }
        throw new ApiError(REFUSED);
    }

    /** CHANGE_ENDPOINT: a new rule for the user's port; answers the public port ("in") it got. */
    private Object addForwarding(Account a, Map<String, String> p) {
        String out = checkPort(String.valueOf(p.get("out")));
        if (a.forwardings.containsValue(out)) {
            throw new ApiError(REFUSED);
        }
        String in = String.valueOf(nextInPort++);
        a.forwardings.put(in, out);
        return Json.obj("in", in, "out", out);
    }

    /** REMOVE_FORWARDING: points the rule of public port "in" at user port "out". */
    private Object editForwarding(Account a, Map<String, String> p) {
        String in = p.get("in");
        String out = checkPort(String.valueOf(p.get("out")));
        String old = a.forwardings.get(in);
        if (old == null || (!old.equals(out) && a.forwardings.containsValue(out))) {
            throw new ApiError(REFUSED);
        }
        a.forwardings.put(in, out);
        return Json.obj("in", in, "out", out);
    }

    /** UPDATE_FORWARDING: removes the rule of public port "in". */
    private Object removeForwarding(Account a, Map<String, String> p) {
        if (a.forwardings.remove(p.get("in")) == null) {
            throw new ApiError(REFUSED);
        }
        return Json.obj("in", p.get("in"));
    }

    // ---------------------------------------------------------------- the VPN side (VpnGateway)

    /**
     * The account a VPN credential was issued to: kind "cert" (a PKCS#12 file) or "key" (the
     * static key text). Null when this server did not issue it. A certificate outside its
     * validity dates throws IllegalStateException with the reason ("certificate is not yet valid",
     * "certificate has expired"). The app stores the static key Base64-encoded, so a key is
     * matched as text or as Base64 of the text.
     */
    public synchronized String accountOfCredential(String kind, byte[] data) {
        if ("cert".equals(kind)) {
            X509Certificate cert = certificates.read(data);
            if (cert == null) {
                return null;
            }
            String vpnUser = Certificates.subjectOf(cert);
            for (Account a : accounts.values()) {
                if (a.vpnUser.equals(vpnUser)) {
                    try {
                        cert.checkValidity();
                    } catch (CertificateNotYetValidException e) {
                        throw new IllegalStateException("certificate is not yet valid");
                    } catch (CertificateExpiredException e) {
                        throw new IllegalStateException("certificate has expired");
                    }
                    return a.id;
                }
            }
        } else if ("key".equals(kind)) {
            String text = new String(data, StandardCharsets.UTF_8).trim();
            String decoded = null;
            try {
                decoded = new String(Base64.getMimeDecoder().decode(text), StandardCharsets.UTF_8).trim();
            } catch (IllegalArgumentException e) {
                // plain key text
            }
            for (Account a : accounts.values()) {
                if (a.staticKey != null && (a.staticKey.trim().equals(text) || a.staticKey.trim().equals(decoded))) {
                    return a.id;
                }
            }
        }
        return null;
    }

    /** Called by the VPN port when a session of account on serverAddress opens or closes. */
    public synchronized void vpnSession(String account, String serverAddress, boolean open) {
        Account a = accounts.get(account);
        Catalog.Server s = catalog.serverByAddress(serverAddress);
        if (a == null || s == null) {
            return;
        }
        if (open) {
            a.sessions++;
            a.session = s;
            a.sessionIp = serverAddress;
        } else if (--a.sessions <= 0) {
            a.sessions = 0;
            a.session = null;
            a.sessionIp = null;
        }
    }

    // ---------------------------------------------------------------- test hooks

    private Account get(String account) {
        Account a = accounts.get(account);
        if (a == null) {
            throw new IllegalArgumentException("no account " + account);
        }
        return a;
    }

    /** The account id a session token belongs to, or null. */
    public synchronized String accountOfToken(String token) {
        Token t = tokens.get(token);
        return t == null ? null : t.account.id;
    }

    /** The account id of a user name (device name or e-mail), or null. */
    public synchronized String accountOfUser(String username) {
        Account a = userByName(username);
        return a == null ? null : a.id;
    }

    public synchronized String usernameOf(String account) {
        return get(account).username;
    }

    /** Bans an account: its requests and sign-ins get 534. */
    public synchronized void ban(String account) {
        get(account).banned = true;
    }

    /** Makes a session token expired: requests with it get 528, then its device's TOKEN 543. */
    public synchronized void expireToken(String token) {
        Token t = tokens.get(token);
        if (t != null) {
            t.expires = System.currentTimeMillis();
        }
    }

    /** Revokes a session token: requests with it get 528, then its device's TOKEN 533. */
    public synchronized void revokeToken(String token) {
        Token t = tokens.get(token);
        if (t != null) {
            t.revoked = true;
        }
    }

    /** Adds paid time (opens JP and SE while it lasts). */
    public synchronized void addPaidTime(String account, long seconds) {
        get(account).addTime(System.currentTimeMillis(), seconds, true);
    }

    /** Sets the account's remaining time (not paid) to seconds from now. */
    public synchronized void setTime(String account, long seconds) {
        Account a = get(account);
        a.timeEnd = System.currentTimeMillis() + seconds * 1000;
        a.paidEnd = Math.min(a.paidEnd, a.timeEnd);
    }

    public synchronized void setBonusHours(String account, int hours) {
        get(account).bonusHours = hours;
    }

    public synchronized int bonusHours(String account) {
        return get(account).bonusHours;
    }

    /** An operator's chat message for the account; the next UNREAD delivers it. */
    public synchronized void addOperatorMessage(String account, String nick, String text) {
        get(account).unread.add(new String[]{nick, text});
    }

    /** An operator's command ("log", "device-info") for the account's app to run. */
    public synchronized void addOperatorCommand(String account, String command) {
        get(account).commands.add(command);
    }

    /** What the app sent back for a command (SILENT), or null. */
    public synchronized String commandResult(String account, String command) {
        return get(account).commandResults.get(command);
    }

    public synchronized List<String> userMessages(String account) {
        return new ArrayList<>(get(account).userMessages);
    }

    /** The tickets opened (LIST_READ), with their parameters and "account". */
    public synchronized List<Map<String, String>> tickets() {
        return new ArrayList<>(tickets);
    }

    public synchronized void setOnline(boolean online) {
        this.online = online;
    }

    public synchronized void setAds(boolean ads) {
        this.ads = ads;
    }

    /** Lets PURCHASE verify purchases (refused until a test allows it). */
    public synchronized void allowPurchases(boolean allowed) {
        this.purchasesAllowed = allowed;
    }

    /** Publishes a release (CHECK_UPDATES). */
    public synchronized void publishVersion(int code, String name, String changelog) {
        this.versionCode = code;
        this.versionName = name;
        this.changelog = changelog;
    }

    /** Certificates issued from now on start at notBefore (null: now). */
    public synchronized void setCertificateStart(Date notBefore) {
        this.certificateStart = notBefore;
    }

    /** The address of the account's open VPN session, or null. */
    public synchronized String sessionAddress(String account) {
        return get(account).sessionIp;
    }

    public synchronized Map<String, String> forwardingsOf(String account) {
        return new LinkedHashMap<>(get(account).forwardings);
    }
}
