/*
 * REST client for the management server. The base address comes from ServerUrlResolver, and an
 * authenticated call carries the stored device_id and device_secret in two headers. Bodies and
 * replies are JSON objects; a reply that carries a policy holds it under "policy". A non-2xx reply
 * throws HttpException with the status code and the reply body.
 */
package app.policy;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each public call blocks the calling thread on network I/O, for up to 15 s to connect and 30 s
 * for each read, and a call that changes the adult account or policy writes its results to prefs
 * before returning.
 */
public final class ManagementApi {
    /**
     * Paths start with a slash because they are appended to a base with every trailing slash
     * removed, so a base ending in two slashes still yields exactly one slash before the path.
     */
    public static final String PATH_REGISTER = "/rest/device/register";
    public static final String PATH_STATUS = "/rest/device/status";
    public static final String PATH_APP_VERSION = "/rest/device/app-version";
    /**
     * The values for these two headers come from the device_id and device_secret entries that
     * linked writes.
     */
    public static final String HEADER_DEVICE_ID = "X-Device-Id";
    public static final String HEADER_DEVICE_SECRET = "X-Device-Secret";

    /**
     * prefs.prefs holds device_id, device_secret, last_policy_json, adult_state, adult_state_at
     * and signup_pending, and every write here goes through edit() and apply().
     */
    public final AppPrefs prefs;

    public ManagementApi(AppPrefs prefs) {
        this.prefs = prefs;
    }

    /**
     * Sends the report as an authenticated POST to PATH_STATUS, with the four list fields wrapped
     * in JSON arrays and the rest put as they are.
     */
    public Policy syncReport(SyncReport report) throws IOException, JSONException, HttpException {
        JSONObject body = new JSONObject()
                .put("policyVersion", report.policyVersion)
                .put("applied", new JSONArray(report.applied))
                .put("skipped", new JSONArray(report.skipped))
                .put("privateDnsResult", report.privateDnsResult)
                .put("isDeviceOwner", report.isDeviceOwner)
                .put("event", report.event)
                .put("osFingerprint", report.osFingerprint)
                .put("securityPatch", report.securityPatch)
                .put("driftDetected", report.driftDetected)
                .put("driftedKeys", report.driftedKeys)
                .put("pendingUpdateReceivedAt", report.pendingUpdateReceivedAt)
                .put("pendingUpdateIsSecurity", report.pendingUpdateIsSecurity)
                .put("oemStatus", report.oemStatus)
                .put("installedApps", new JSONArray(report.installedApps));
        JSONObject reply = postJson(PATH_STATUS, body, true);
        // An adult account's reply carries its state too (level, pending changes, apps by kind).
        JSONObject adult = reply.optJSONObject("adult");
        // Adult state is stored before the policy is read, so it is saved even when the reply
        // carries no policy and null is returned.
        if (adult != null) storeAdultState(adult);
        return applyPolicy(reply);
    }

    /**
     * Returns null and leaves last_policy_json untouched when the reply has no "policy" object.
     */
    public Policy applyPolicy(JSONObject reply) throws JSONException {
        JSONObject policy = reply.optJSONObject("policy");
        if (policy == null) return null;
        Policy decoded = PolicyDecoder.decode(policy);
        // The raw policy JSON is stored, not the decoded Policy, and only after decode has
        // returned.
        prefs.prefs.edit().putString("last_policy_json", policy.toString()).apply();
        return decoded;
    }

    /**
     * This is an authenticated GET, and missing keys become false, "", 0 and "", so a reply of {}
     * reads as no update available.
     */
    public AppVersion fetchAppVersion() throws IOException, JSONException, HttpException {
        JSONObject reply = fetchJson(PATH_APP_VERSION);
        return new AppVersion(reply.optBoolean("available", false), reply.optString("sha256", ""),
                reply.optLong("size", 0L), reply.optString("url", ""));
    }

    /**
     * Uses the caller's serverUrl instead of the resolved base and sends no device headers, so it
     * works before any credentials are stored, and it returns the reply without storing anything.
     */
    public JSONObject register(String serverUrl, String token) throws IOException, JSONException, HttpException {
        return request("POST", trimmed(serverUrl) + PATH_REGISTER, new JSONObject().put("token", token), false);
    }

    /**
     * Always authenticated and never sends a body.
     */
    public JSONObject fetchJson(String path) throws IOException, JSONException, HttpException {
        return request("GET", baseUrl() + path, null, true);
    }

    public JSONObject postJson(String path, JSONObject body, boolean authenticated)
            throws IOException, JSONException, HttpException {
        return request("POST", baseUrl() + path, body, authenticated);
    }

    public void storeAdultState(JSONObject adult) {
        // The adult_state_at entry holds the wall-clock time the state was stored, and both
        // entries are overwritten on each call.
        prefs.prefs.edit().putString("adult_state", adult.toString())
                .putLong("adult_state_at", System.currentTimeMillis()).apply();
    }

    public auth.AuthResult signIn(String email, String password, boolean deviceOwner)
            throws IOException, JSONException, HttpException {
        JSONObject reply = postJson("/rest/adult/signin", new JSONObject().put("email", email)
                .put("password", password).put("deviceOwner", deviceOwner), false);
        // A non-empty challenge means a code is still needed: the result carries it in the second
        // slot, and the caller passes it back through verifySignInCode.
        String challenge = reply.optString("challenge", "");
        if (!challenge.isEmpty()) return new auth.AuthResult(null, challenge);
        // With no challenge, the reply must carry deviceId and deviceSecret, or linked throws
        // JSONException.
        return new auth.AuthResult(linked(reply), null);
    }

    public Policy verifySignInCode(String code, String challenge, boolean deviceOwner)
            throws IOException, JSONException, HttpException {
        return linked(postJson("/rest/adult/signin/code", new JSONObject().put("code", code)
                .put("challenge", challenge).put("deviceOwner", deviceOwner), false));
    }

    public void signUp(String email, String password) throws IOException, JSONException, HttpException {
        JSONObject reply = postJson("/rest/adult/signup",
                new JSONObject().put("email", email).put("password", password), false);
        // Falls back to the typed email when the reply has no "pending" value.
        prefs.setSignupPending(reply.optString("pending", email));
    }

    /** Null while the e-mail link has not been opened yet. */
    public auth.AuthResult finishSignup(boolean deviceOwner) throws IOException, JSONException, HttpException {
        String pending = prefs.prefs.getString("signup_pending", null);
        // Fails before any network call when no sign-up is waiting.
        if (pending == null) throw new IllegalStateException("No sign-up is waiting");
        JSONObject reply = postJson("/rest/adult/signup/finish",
                new JSONObject().put("pending", pending).put("deviceOwner", deviceOwner), false);
        // An unconfirmed reply, or one without "confirmed", returns null and leaves signup_pending
        // in place, so the call can be repeated later.
        if (!reply.optBoolean("confirmed", false)) return null;
        return new auth.AuthResult(linked(reply), null);
    }

    /** Returns the backup codes, one a line. */
    public java.io.Serializable confirmAuthenticator(String code) throws IOException, JSONException, HttpException {
        JSONObject reply = postJson("/rest/adult/authenticator/confirm", new JSONObject().put("code", code), true);
        JSONObject adult = reply.optJSONObject("adult");
        if (adult != null) storeAdultState(adult);
        JSONArray codes = reply.optJSONArray("backupCodes");
        StringBuilder out = new StringBuilder();
        // A missing backupCodes array gives an empty string, and a newline goes only between
        // codes, so ["a","b"] gives "a\nb".
        for (int i = 0; codes != null && i < codes.length(); i++) {
            if (out.length() > 0) out.append('\n');
            out.append(codes.optString(i));
        }
        return out.toString();
    }

    public Policy updateAppBlocks(java.util.List<String> apps, java.util.List<String> categories,
            java.util.Map<String, ? extends java.util.List<String>> keep) throws IOException, JSONException, HttpException {
        // Each keep entry maps a key to a JSON array of its strings.
        JSONObject keepJson = new JSONObject();
        for (java.util.Map.Entry<String, ? extends java.util.List<String>> e : keep.entrySet()) {
            keepJson.put(e.getKey(), new JSONArray(e.getValue()));
        }
        return adultChange("/rest/adult/app-blocks", new JSONObject().put("apps", new JSONArray(apps))
                .put("categories", new JSONArray(categories)).put("keep", keepJson));
    }

    /** allowed: package to app name, the apps that stay usable during the cut. */
    public Policy setNightCut(String start, String end, java.util.Map<String, String> allowed)
            throws IOException, JSONException, HttpException {
        // Each allowed entry becomes {"package", "name"}, in the map's iteration order.
        JSONArray apps = new JSONArray();
        for (java.util.Map.Entry<String, String> e : allowed.entrySet()) {
            apps.put(new JSONObject().put("package", e.getKey()).put("name", e.getValue()));
        }
        return adultChange("/rest/adult/night-cut",
                new JSONObject().put("start", start).put("end", end).put("allowed", apps));
    }

    /** choices: package to whether it is kept, for the apps the new level would block. */
    public Policy raiseLevel(java.util.Map<String, Boolean> choices, int level) throws IOException, JSONException, HttpException {
        // new JSONObject(choices) copies each package to its Boolean keep choice.
        return adultChange("/rest/adult/level", new JSONObject().put("level", level).put("keep", new JSONObject(choices)));
    }

    /**
     * Shared tail of the adult edits: an authenticated POST, then the adult state is stored, then
     * the policy is applied, which returns null when the reply has none.
     */
    private Policy adultChange(String path, JSONObject body) throws IOException, JSONException, HttpException {
        JSONObject reply = postJson(path, body, true);
        JSONObject adult = reply.optJSONObject("adult");
        if (adult != null) storeAdultState(adult);
        return applyPolicy(reply);
    }

    /** Stores the credentials of a phone just linked to an adult account and returns its policy. */
    private Policy linked(JSONObject reply) throws JSONException {
        // getString throws when deviceId or deviceSecret is missing, before apply is reached, so a
        // partial pair is never stored.
        prefs.prefs.edit().putString("device_id", reply.getString("deviceId"))
                .putString("device_secret", reply.getString("deviceSecret")).apply();
        JSONObject adult = reply.optJSONObject("adult");
        if (adult != null) storeAdultState(adult);
        return applyPolicy(reply);
    }

    private String baseUrl() {
        String url = ServerUrlResolver.INSTANCE.resolveServerUrl(prefs);
        // A null or blank address fails here, before any connection is opened.
        if (url == null || url.trim().isEmpty()) throw new IllegalStateException("No server address is set");
        return trimmed(url);
    }

    /**
     * Strips surrounding whitespace, then every trailing slash, so " /" becomes "".
     */
    private static String trimmed(String url) {
        String out = url.trim();
        while (out.endsWith("/")) out = out.substring(0, out.length() - 1);
        return out;
    }

    private JSONObject request(String method, String url, JSONObject body, boolean authenticated)
            throws IOException, JSONException, HttpException {
        // Credentials are read on every request but are required only when authenticated is true.
        String id = prefs.prefs.getString("device_id", null);
        String secret = prefs.prefs.getString("device_secret", null);
        if (authenticated && (id == null || secret == null)) {
            throw new IllegalStateException("This device is not registered");
        }
        // A malformed url throws MalformedURLException, an IOException, before the try, so
        // disconnect is not reached for it.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod(method);
            conn.setConnectTimeout(15_000);
            conn.setReadTimeout(30_000);
            conn.setRequestProperty("Accept", "application/json");
            if (authenticated) {
                conn.setRequestProperty(HEADER_DEVICE_ID, id);
                conn.setRequestProperty(HEADER_DEVICE_SECRET, secret);
            }
            // A null body means no output stream is opened, which is the case for every GET here.
            if (body != null) {
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(bytes);
                }
            }
            // getResponseCode sends the request and waits for the status line.
            int code = conn.getResponseCode();
            // Codes of 400 and above read the error stream, which can be null, so the text falls
            // back to "".
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String text = in == null ? "" : readAll(in);
            // A 1xx or 3xx code also throws, for example HttpException(404, body) or
            // HttpException(302, "").
            if (code < 200 || code > 299) throw new HttpException(code, text);
            // A blank 2xx body, such as from a 204, becomes an empty object, so callers' opt reads
            // return their defaults, while non-object JSON throws JSONException.
            return text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
        } finally {
            // Runs on success and on every exception from the try.
            conn.disconnect();
        }
    }

    /**
     * Closes the stream it is given, and decodes UTF-8 once at the end, so a multibyte character
     * split across two 8192-byte chunks still decodes correctly.
     */
    private static String readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) >= 0) out.write(buffer, 0, read);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
