/*
 * Picks the address the app uses to reach its server, moving phones whose stored address is on a
 * listed old host to the default address once that address passes a health check. It reads and
 * writes the server_url preference through AppPrefs, and the check is rate-limited by an in-memory
 * timestamp, so it can run again after each process start.
 */
package app.policy

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object ServerUrlResolver {
    private val oldHosts = setOf("legacy-host.example")
    private const val DEFAULT_URL = "https://current-host.example"
    private const val RECHECK_MS = 6 * 60 * 60 * 1000L

    @Volatile private var lastCheckedAt = 0L

    /**
     * The URL to reach the server at. A phone still on an old address is moved to the new default
     * address once that address answers its health check; the check runs at most every six hours.
     */
    fun resolveServerUrl(appPrefs: AppPrefs): String? {
        val stored = appPrefs.prefs.getString("server_url", null) ?: return null
        val target = DEFAULT_URL.trimEnd('/')
        val storedHost = runCatching { URL(stored).host.lowercase() }.getOrNull()
        // Addresses on other hosts, unparseable ones and ones already at the default are returned
        // unchanged with no network call.
        if (storedHost !in oldHosts || stored.trimEnd('/') == target) return stored

        val now = System.currentTimeMillis()
        if (now - lastCheckedAt < RECHECK_MS) return stored
        // Set before the request, so a failing check still waits six hours within this process.
        lastCheckedAt = now

        val canMigrate = runCatching {
            val conn = (URL("$target/healthz").openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 10_000
                readTimeout = 10_000
                setRequestProperty("Accept", "application/json")
            }
            try {
                // The move happens only for an https default that answers 200 with a JSON body
                // whose ok is true; any exception counts as false.
                if (target.startsWith("https://") && conn.responseCode == 200) {
                    val body = conn.inputStream.bufferedReader().use { it.readText() }
                    JSONObject(body).optBoolean("ok", false)
                } else false
            } finally {
                conn.disconnect()
            }
        }.getOrDefault(false)

        if (canMigrate) {
            Log.i("DorraBex", "Server address moved from $storedHost to $target")
            appPrefs.setServerUrl(target)
            return target
        }
        Log.w("DorraBex", "New server address $target did not answer; keeping $storedHost for now")
        return stored
    }
}
