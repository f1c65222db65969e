/*
 * Stand-in for the management server that commands the devices (the server that app.policy.ManagementApi
 * talks to). A small HTTP server on 127.0.0.1 that keeps everything in memory: enrolment codes,
 * registered devices with their secrets, reports and policies, adult accounts (see AdultAccount),
 * pairing data and a published APK. Every reply is worked out from this state and from what the app
 * sent; every request is recorded for the tests (requests()). Start it from a test with
 * new ManagementServer(), or from the command line with main(port [enrolment-code [child-name]]).
 */
package com.dorrabex.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each exchange goes through handle, which records the request and, under the server's lock,
 * either serves the published APK bytes or calls route. A Refusal becomes its status code with an
 * error body, which is empty for 401, and a JSONException becomes 400 bad_json. route answers the
 * health, confirm, register, sign-up and sign-in paths without credentials. Any other path needs
 * an X-Device-Id whose stored secret equals X-Device-Secret. Adult paths go to adult, which
 * applies due changes first and replies with the account state and the policy at the account's
 * level or the tried-out level.
 */
public final class ManagementServer implements AutoCloseable {
    public static final String APK_PATH = "/rest/device/app.apk";

    /** One request as the server received it. */
    public static final class Request {
        public final String method;
        public final String path;
        public final String body;
        public final String deviceId;

        Request(String method, String path, String body, String deviceId) {
            this.method = method;
            this.path = path;
            this.body = body;
            this.deviceId = deviceId;
        }

        public JSONObject json() {
            try {
                return new JSONObject(body.trim().isEmpty() ? "{}" : body);
            } catch (JSONException e) {
                return new JSONObject();
            }
        }

        @Override
        public String toString() {
            return method + " " + path + (body.isEmpty() ? "" : " " + body);
        }
    }

    /** A refused request: the status code and the error body the app reads ("error", "message"). */
    static final class Refusal extends RuntimeException {
        final int code;
        final String error;

        Refusal(int code, String error, String message) {
            super(message);
            this.code = code;
            this.error = error;
        }
    }

    static final class Device {
        final String id;
        final String secret;
        final String edition;
        final String childName;
        AdultAccount account;
        JSONObject policy;
        JSONObject lastReport;
        boolean deviceOwner;
        JSONObject pairing;

        Device(String id, String secret, String edition, String childName) {
            this.id = id;
            this.secret = secret;
            this.edition = edition;
            this.childName = childName;
        }
    }

    private final HttpServer http;
    private final String scheme;
    private final SecureRandom random = new SecureRandom();
    private final List<Request> requests = new ArrayList<>();
    private final List<String> outbox = new ArrayList<>();
    private final Map<String, String> enrolmentTokens = new HashMap<>();
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final Map<String, AdultAccount> accounts = new HashMap<>();
    private final Map<String, AdultAccount> pendingSignups = new HashMap<>();
    private final Map<String, Object[]> challenges = new HashMap<>();
    final Map<Integer, List<String>> levelApps = new HashMap<>();
    final Map<String, List<String>> categories = new LinkedHashMap<>();
    String filterDnsHost;
    List<String> filterUpstream = List.of();
    List<String> filterNames = List.of();
    int waitHours = 24;
    int updateMinutes = 30;
    private byte[] apk;
    private long apkVersionCode;
    private String apkSha256;
    private volatile PrintStream echo;

    public ManagementServer() throws IOException {
        this(0, null);
    }

    /** With an SSLContext the server speaks https (the self-update only downloads over https). */
    public ManagementServer(int port, SSLContext ssl) throws IOException {
        InetSocketAddress at = new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port);
        if (ssl == null) {
            http = HttpServer.create(at, 0);
        } else {
            HttpsServer https = HttpsServer.create(at, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            http = https;
        }
        scheme = ssl == null ? "http" : "https";
        categories.put("Web browsers", List.of("browser", "chrome", "firefox"));
        categories.put("Social media", List.of("social", "facebook", "instagram", "tiktok", "snapchat", "twitter", "reddit"));
        categories.put("Video", List.of("video", "youtube", "tv"));
        categories.put("Games", List.of("game"));
        categories.put("Dating", List.of("dating", "tinder"));
        http.createContext("/", this::handle);
        http.start();
    }

    public static void main(String[] args) throws Exception {
        ManagementServer server = new ManagementServer(args.length > 0 ? Integer.parseInt(args[0]) : 0, null);
        server.echo = System.out;
        if (args.length > 1) server.addEnrolmentToken(args[1], args.length > 2 ? args[2] : "Child");
        System.out.println("Management server stand-in listening at " + server.baseUrl());
        if (args.length > 1) System.out.println("Enrolment code: " + args[1]);
        Thread.currentThread().join();
    }

    public String baseUrl() {
        return scheme + "://127.0.0.1:" + http.getAddress().getPort();
    }

    @Override
    public void close() {
        http.stop(0);
    }

    // ---- What a test (or the person running main) sets and reads ----------------------------

    public synchronized void addEnrolmentToken(String token, String childName) {
        enrolmentTokens.put(token, childName);
    }

    /** Replaces the policy the server holds for a device; a policy without "version" gets the next one. */
    public synchronized void setPolicy(String deviceId, JSONObject policy) throws JSONException {
        Device device = device(deviceId);
        JSONObject copy = new JSONObject(policy.toString());
        if (!copy.has("version")) copy.put("version", device.policy == null ? 1 : device.policy.optInt("version", 0) + 1);
        device.policy = copy;
    }

    /** The policy the device gets at its next status report. */
    public synchronized JSONObject policyFor(String deviceId) throws JSONException {
        return policyOf(device(deviceId), System.currentTimeMillis());
    }

    public synchronized JSONObject lastReport(String deviceId) {
        return device(deviceId).lastReport;
    }

    public synchronized List<String> deviceIds() {
        return new ArrayList<>(devices.keySet());
    }

    /** Forgets a device: its next authenticated call gets 401. */
    public synchronized void removeDevice(String deviceId) {
        devices.remove(deviceId);
    }

    /** The wireless-debugging pairing data the parent shows for this device (GET /rest/device/pairing). */
    public synchronized void showPairing(String deviceId, String name, String password) throws JSONException {
        device(deviceId).pairing = new JSONObject().put("name", name).put("password", password);
    }

    /** Publishes an APK: GET /rest/device/app-version describes it and APK_PATH serves it. */
    public synchronized void setAppVersion(byte[] bytes, long versionCode) throws NoSuchAlgorithmException {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b));
        apk = bytes.clone();
        apkVersionCode = versionCode;
        apkSha256 = hex.toString();
    }

    /** Publishes an APK whose description claims another SHA-256 than the served bytes have. */
    public synchronized void setAppVersion(byte[] bytes, long versionCode, String claimedSha256)
            throws NoSuchAlgorithmException {
        setAppVersion(bytes, versionCode);
        apkSha256 = claimedSha256;
    }

    /** The adult account's state object, as the app gets it under "adult". */
    public synchronized JSONObject adultState(String email) throws JSONException {
        long now = System.currentTimeMillis();
        AdultAccount account = account(email);
        account.applyDue(now);
        return account.state(now);
    }

    /** What opening the e-mail link does. */
    public synchronized void confirmSignUp(String email) {
        account(email).confirmed = true;
    }

    /** The code the authenticator app would show now for the account (after authenticator/start). */
    public synchronized String authenticatorCode(String email) {
        return account(email).authCode;
    }

    /** What the key holder's acceptance of the invitation does. */
    public synchronized void acceptKeyHolder(String email) throws JSONException {
        AdultAccount account = account(email);
        if (account.keyHolder == null) throw new IllegalStateException("No key holder for " + email);
        if (account.keyHolder.optString("nextEmail", "").isEmpty()) account.keyHolder.put("active", true);
        else account.keyHolder.put("nextAccepted", true);
    }

    /** Apps on the fixed list of a level (suspended from that level up, and not keepable). */
    public synchronized void setLevelApps(int level, List<String> packages) {
        levelApps.put(level, new ArrayList<>(packages));
    }

    /** The family filter of level 1 and up: its private DNS host, DNS upstreams and the names it blocks. */
    public synchronized void setFamilyFilter(String dnsHost, List<String> upstream, List<String> blockedNames) {
        filterDnsHost = dnsHost;
        filterUpstream = new ArrayList<>(upstream);
        filterNames = new ArrayList<>(blockedNames);
    }

    /** Hours that a lowering of the protection waits (0: at once). */
    public synchronized void setWaitHours(int hours) {
        waitHours = hours;
    }

    public synchronized List<Request> requests() {
        return new ArrayList<>(requests);
    }

    /** The recorded requests to one path. */
    public synchronized List<Request> requests(String path) {
        List<Request> out = new ArrayList<>();
        for (Request r : requests) if (r.path.equals(path)) out.add(r);
        return out;
    }

    /** The e-mails the server "sent": "to: text" lines. */
    public synchronized List<String> outbox() {
        return new ArrayList<>(outbox);
    }

    /**
     * No e-mail leaves the process here, unlike a server that really sends mail: the text is only
     * appended to outbox and, when main set echo, printed.
     */
    void mail(String to, String text) {
        outbox.add(to + ": " + text);
        PrintStream out = echo;
        if (out != null) out.println("[mail to " + to + "] " + text);
    }

    // ---- HTTP ---------------------------------------------------------------------------------

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String id = exchange.getRequestHeaders().getFirst("X-Device-Id");
            String secret = exchange.getRequestHeaders().getFirst("X-Device-Secret");
            String host = exchange.getRequestHeaders().getFirst("Host");
            String base = scheme + "://" + (host == null ? "127.0.0.1:" + http.getAddress().getPort() : host);
            int code = 200;
            String type = "application/json; charset=utf-8";
            byte[] out;
            synchronized (this) {
                requests.add(new Request(method, path + (query == null ? "" : "?" + query), body, id));
                try {
                    if (method.equals("GET") && path.equals(APK_PATH)) {
                        if (apk == null) throw new Refusal(404, "not_found", "No app is published.");
                        out = apk;
                        type = "application/vnd.android.package-archive";
                    } else {
                        out = route(method, path, query, body, id, secret, base).toString().getBytes(StandardCharsets.UTF_8);
                    }
                } catch (Refusal r) {
                    code = r.code;
                    JSONObject error = new JSONObject();
                    if (r.code != 401) error.put("error", r.error).put("message", r.getMessage());
                    out = error.toString().getBytes(StandardCharsets.UTF_8);
                } catch (JSONException e) {
                    code = 400;
                    out = new JSONObject().put("error", "bad_json").put("message", "The request is not valid JSON.")
                            .toString().getBytes(StandardCharsets.UTF_8);
                }
            }
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
            try (OutputStream stream = exchange.getResponseBody()) {
                stream.write(out);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        } finally {
            exchange.close();
        }
    }

    private JSONObject route(String method, String path, String query, String body, String id, String secret, String base)
            throws JSONException {
        JSONObject in = body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
        long now = System.currentTimeMillis();
        if (method.equals("GET") && path.equals("/healthz")) return new JSONObject().put("ok", true);
        if (method.equals("GET") && path.equals("/rest/adult/confirm")) return confirm(param(query, "token"));
        if (method.equals("POST")) {
            switch (path) {
                case "/rest/device/register": return register(in.optString("token", ""));
                case "/rest/adult/signup": return signUp(in.optString("email", ""), in.optString("password", ""), base);
                case "/rest/adult/confirm": return confirm(in.optString("token", ""));
                case "/rest/adult/signup/finish": return finishSignUp(in, now);
                case "/rest/adult/signin": return signIn(in, now);
                case "/rest/adult/signin/code": return signInCode(in, now);
                default: break;
            }
        }
        Device device = devices.get(id == null ? "" : id);
        if (device == null || secret == null || !device.secret.equals(secret)) throw new Refusal(401, "unauthorized", "");
        if (path.startsWith("/rest/adult/")) return adult(method, path.substring("/rest/adult/".length()), in, device, now);
        if (method.equals("POST") && path.equals("/rest/device/status")) {
            device.lastReport = in;
            device.deviceOwner = in.optBoolean("isDeviceOwner", device.deviceOwner);
            JSONObject reply = new JSONObject().put("policy", policyOf(device, now));
            if (device.account != null) {
                JSONArray apps = in.optJSONArray("installedApps");
                List<String> installed = new ArrayList<>();
                for (int i = 0; apps != null && i < apps.length(); i++) installed.add(apps.optString(i));
                if (apps != null) device.account.installed = installed;
                reply.put("adult", device.account.state(now));
            }
            return reply;
        }
        if (method.equals("GET") && path.equals("/rest/device/app-version")) {
            if (apk == null) return new JSONObject().put("available", false);
            return new JSONObject().put("available", true).put("versionCode", apkVersionCode).put("sha256", apkSha256)
                    .put("size", apk.length).put("url", base + APK_PATH);
        }
        if (method.equals("GET") && path.equals("/rest/device/pairing")) {
            return device.pairing == null ? new JSONObject() : new JSONObject().put("pairing", device.pairing);
        }
        if (method.equals("POST") && path.equals("/rest/device/pairing/done")) {
            device.pairing = null;
            return new JSONObject();
        }
        throw new Refusal(404, "not_found", "No such path: " + method + " " + path);
    }

    private JSONObject register(String token) throws JSONException {
        String childName = enrolmentTokens.remove(token);
        if (childName == null) throw new Refusal(403, "bad_token", "This enrolment code is not known to the server.");
        Device device = newDevice("family", childName);
        device.policy = new JSONObject().put("id", "family-" + device.id).put("version", 1)
                .put("displayName", childName).put("stage", "active");
        return new JSONObject().put("deviceId", device.id).put("deviceSecret", device.secret)
                .put("childName", childName).put("edition", "family").put("policy", device.policy);
    }

    private JSONObject signUp(String rawEmail, String password, String base) throws JSONException {
        String email = rawEmail.trim().toLowerCase(Locale.ROOT);
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Refusal(400, "bad_email", "Type a valid e-mail address.");
        if (password.length() < 8) throw new Refusal(400, "weak_password", "The password needs at least 8 characters.");
        AdultAccount old = accounts.get(email);
        if (old != null && old.confirmed) {
            throw new Refusal(409, "account_exists", "There is already an account for this e-mail address. Sign in instead.");
        }
        pendingSignups.values().removeIf(a -> a == old);
        AdultAccount account = new AdultAccount(this, email, password, token(16));
        accounts.put(email, account);
        String pending = token(16);
        pendingSignups.put(pending, account);
        mail(email, "Confirm your e-mail address: " + base + "/rest/adult/confirm?token=" + encode(account.confirmToken));
        return new JSONObject().put("pending", pending);
    }

    private JSONObject confirm(String token) throws JSONException {
        for (AdultAccount account : accounts.values()) {
            if (token != null && account.confirmToken.equals(token)) {
                account.confirmed = true;
                return new JSONObject().put("confirmed", true);
            }
        }
        throw new Refusal(404, "bad_link", "This confirmation link is not valid.");
    }

    private JSONObject finishSignUp(JSONObject in, long now) throws JSONException {
        String pending = in.optString("pending", "");
        AdultAccount account = pendingSignups.get(pending);
        if (account == null) throw new Refusal(410, "signup_expired", "The sign-up has expired.");
        if (!account.confirmed) return new JSONObject().put("confirmed", false);
        pendingSignups.remove(pending);
        return link(account, in.optBoolean("deviceOwner", false), now).put("confirmed", true);
    }

    private JSONObject signIn(JSONObject in, long now) throws JSONException {
        AdultAccount account = accounts.get(in.optString("email", "").trim().toLowerCase(Locale.ROOT));
        if (account == null || !account.password.equals(in.optString("password", ""))) {
            throw new Refusal(403, "wrong_password", "The e-mail address or the password is not right.");
        }
        if (!account.confirmed) {
            throw new Refusal(403, "not_confirmed", "Confirm your e-mail address first: open the link in the e-mail we sent.");
        }
        if (!account.authOn) return link(account, in.optBoolean("deviceOwner", false), now);
        String challenge = token(16);
        challenges.put(challenge, new Object[] {account, in.optBoolean("deviceOwner", false)});
        return new JSONObject().put("challenge", challenge);
    }

    private JSONObject signInCode(JSONObject in, long now) throws JSONException {
        Object[] challenge = challenges.get(in.optString("challenge", ""));
        if (challenge == null) throw new Refusal(410, "signin_expired", "The sign-in took too long.");
        AdultAccount account = (AdultAccount) challenge[0];
        String code = in.optString("code", "").trim();
        if (!code.equals(account.authCode) && !account.backupCodes.remove(code)) {
            throw new Refusal(403, "wrong_code", "That code is not right.");
        }
        challenges.remove(in.optString("challenge", ""));
        return link(account, (Boolean) challenge[1], now);
    }

    /** Registers the phone as a new device of the account. */
    private JSONObject link(AdultAccount account, boolean deviceOwner, long now) throws JSONException {
        Device device = newDevice("adult", null);
        device.account = account;
        device.deviceOwner = deviceOwner;
        account.applyDue(now);
        return new JSONObject().put("deviceId", device.id).put("deviceSecret", device.secret).put("edition", "adult")
                .put("adult", account.state(now)).put("policy", account.policy(account.level, now));
    }

    private JSONObject adult(String method, String path, JSONObject in, Device device, long now) throws JSONException {
        AdultAccount a = device.account;
        if (a == null) throw new Refusal(403, "not_adult", "This phone is not linked to an adult account.");
        a.applyDue(now);
        if (method.equals("GET") && path.startsWith("level-preview/")) {
            int level = number(path.substring("level-preview/".length()));
            AdultAccount.checkLevel(level);
            return new JSONObject().put("policy", a.policy(level, now));
        }
        if (!method.equals("POST")) throw new Refusal(404, "not_found", "No such path: " + method + " /rest/adult/" + path);
        JSONObject reply = new JSONObject();
        int policyLevel = -1;
        if (path.startsWith("changes/") && path.endsWith("/cancel")) {
            long id = number(path.substring("changes/".length(), path.length() - "/cancel".length()));
            if (!a.pending.removeIf(c -> c.optLong("id") == id)) throw new Refusal(404, "no_change", "There is no such change waiting.");
            path = "changes";
        }
        switch (path) {
            case "changes": break;
            case "app-blocks":
                a.blockApps(in.optJSONArray("apps"), in.optJSONArray("categories"), keep(in));
                break;
            case "level":
                a.raiseLevel(in.optInt("level", -1), keep(in), now);
                break;
            case "app-exceptions":
                a.suspendAgain(in.optJSONArray("suspendAgain"));
                break;
            case "night-cut":
                a.setNightCut(in.optString("start", ""), in.optString("end", ""), in.optJSONArray("allowed"));
                break;
            case "night-cut/remove-app":
                a.nightAllowed.remove(in.optString("package", ""));
                break;
            case "approved-sites":
                reply.put("filterBlocked", new JSONArray(a.setApprovedSites(in.optJSONArray("sites"))));
                break;
            case "face-blur":
                a.faceBlurOn = in.optBoolean("on", true);
                a.faceBlurWho = in.optString("who", a.faceBlurWho);
                break;
            case "screen-filter":
                a.screenFilterOn = in.optBoolean("on", true);
                break;
            case "try-out":
                if (in.has("level")) {
                    policyLevel = in.optInt("level", -1);
                    AdultAccount.checkLevel(policyLevel);
                    a.tryOut = new JSONObject().put("kind", "level").put("level", policyLevel).put("started", now);
                } else {
                    a.tryOut = new JSONObject().put("kind", "night").put("started", now);
                }
                break;
            case "try-out/end":
                a.tryOut = null;
                break;
            case "update-window":
                a.openUpdateWindow(now);
                break;
            case "update-window/close":
                a.updateUntil = 0;
                break;
            case "key-holder":
                a.setKeyHolder(in.optString("email", "").trim(), now);
                break;
            case "key-holder/resend":
                a.resendKeyHolder();
                break;
            case "authenticator/start":
                a.authSecret = base32(token(16));
                // The code is six random digits kept until the next start and compared as is,
                // unlike the TOTP scheme that the otpauth URI names, whose code is derived from
                // the secret and changes every 30 seconds.
                a.authCode = String.format("%06d", random.nextInt(1_000_000));
                PrintStream out = echo;
                if (out != null) out.println("[authenticator of " + a.email + "] code " + a.authCode);
                return new JSONObject().put("secret", a.authSecret).put("otpauthUri", "otpauth://totp/"
                        + encode(a.email) + "?secret=" + a.authSecret + "&digits=6&period=30");
            case "authenticator/confirm":
                if (a.authSecret == null) throw new Refusal(409, "not_started", "Start the authenticator set-up first.");
                if (!a.authCode.equals(in.optString("code", "").trim())) throw new Refusal(403, "wrong_code", "That code is not right.");
                a.authOn = true;
                a.backupCodes.clear();
                for (int i = 0; i < 8; i++) a.backupCodes.add(String.format("%08d", random.nextInt(100_000_000)));
                return new JSONObject().put("adult", a.state(now)).put("backupCodes", new JSONArray(a.backupCodes));
            default:
                throw new Refusal(404, "not_found", "No such path: POST /rest/adult/" + path);
        }
        if (policyLevel < 0) a.version++;
        return reply.put("adult", a.state(now)).put("policy", a.policy(policyLevel < 0 ? a.level : policyLevel, now));
    }

    private JSONObject policyOf(Device device, long now) throws JSONException {
        if (device.account == null) return device.policy;
        device.account.applyDue(now);
        return device.account.policy(device.account.level, now);
    }

    private Device newDevice(String edition, String childName) {
        Device device = new Device("d-" + token(6), token(24), edition, childName);
        devices.put(device.id, device);
        return device;
    }

    private Device device(String deviceId) {
        Device device = devices.get(deviceId);
        if (device == null) throw new IllegalArgumentException("No device " + deviceId);
        return device;
    }

    private AdultAccount account(String email) {
        AdultAccount account = accounts.get(email.trim().toLowerCase(Locale.ROOT));
        if (account == null) throw new IllegalArgumentException("No account " + email);
        return account;
    }

    private static JSONObject keep(JSONObject in) {
        JSONObject keep = in.optJSONObject("keep");
        return keep == null ? new JSONObject() : keep;
    }

    private static int number(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            throw new Refusal(404, "not_found", "Not a number: " + text);
        }
    }

    private static String param(String query, String name) {
        if (query == null) return null;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
        }
        return null;
    }

    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    private String token(int bytes) {
        byte[] raw = new byte[bytes];
        random.nextBytes(raw);
        StringBuilder hex = new StringBuilder();
        for (byte b : raw) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /**
     * Maps each hex byte to one letter by its value mod 32, so "ff" (255 % 32 = 31) gives '7'.
     * This is not RFC 4648 base32, which packs 5 bits of the bytes into each character, and no
     * code check here reads the secret.
     */
    private static String base32(String hex) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
        StringBuilder out = new StringBuilder();
        for (int i = 0; i + 1 < hex.length(); i += 2) out.append(alphabet.charAt(Integer.parseInt(hex.substring(i, i + 2), 16) % 32));
        return out.toString();
    }
}
