/*
 * Keeps the app current by asking the management server for its latest build, downloading it,
 * checking it and installing it over itself as device owner. checkForUpdateIfDue lets an automatic
 * run through only when edition, enrolment, release state, a six-hour interval and an unmetered
 * network all allow it, then calls checkForUpdate. checkForUpdate compares the running APK's
 * SHA-256 with the server's, downloads through downloadUpdate, and checks the package name and
 * version code before installUpdate commits a PackageInstaller session. Restrictions lifted for
 * that session are recorded in device-protected preferences under self_update_lifted, which
 * restoreInstallRestrictions reads back to reapply and then clear.
 */
package app.policy

import app.policy2.PolicyUtils
import com.dorrabex.dpc.FamilyDeviceAdminReceiver
import android.app.PendingIntent
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.net.ConnectivityManager
import android.os.Build
import android.os.UserManager
import android.util.Log
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import org.json.JSONObject

object SelfUpdater {

    // The restrictions that stop anyone installing an APK by hand. They are lifted while an update
    // installs, and only those that were on before are remembered for putting back.
    private val installRestrictions = listOf(
        UserManager.DISALLOW_INSTALL_APPS,
        UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES,
        UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES_GLOBALLY,
    )

    /**
     * Returns silently unless every gate passes; prefs come from device-protected storage so the
     * check also works before first unlock. Example: last check 5 hours ago gives 18,000,000 ms,
     * below 21,600,000, so it returns. Failures are only logged, so a periodic caller never sees
     * an exception.
     */
    fun checkForUpdateIfDue(context: Context) {
        val dps = context.createDeviceProtectedStorageContext()
        val prefs = dps.getSharedPreferences("dorrabex", Context.MODE_PRIVATE)
        // Only the adult edition updates itself, and only while it has a device id and secret and
        // is not yet released.
        if (prefs.getString("edition", null) != "adult") return
        if (prefs.getString("device_id", null) == null || prefs.getString("device_secret", null) == null) return
        if (prefs.getBoolean("adult_released", false)) return
        if (System.currentTimeMillis() - prefs.getLong("self_update_checked_at", 0L) < CHECK_INTERVAL_MS) return
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A metered connection skips the run, so a download of up to 150 MB never happens
        // automatically over it.
        if (cm.isActiveNetworkMetered) return
        runCatching { checkForUpdate(context) }.onFailure { Log.w(TAG, "Automatic update check failed", it) }
    }

    /**
     * Checks the server for a new copy of SightLock and installs it when there is one. If there is no
     * copy, or nothing newer, it says so and moves on.
     */
    @Synchronized
    fun checkForUpdate(context: Context): Outcome {
        // The time is stored before any network work, so a failing server still waits a full
        // interval before the next automatic try.
        val appPrefs = AppPrefs(context)
        appPrefs.prefs.edit().putLong("self_update_checked_at", System.currentTimeMillis()).apply()

        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        val installed = packageInfo.versionName ?: "?"
        val latest = ManagementApi(appPrefs).fetchAppVersion()
        // A build that is not available, or a fingerprint whose length is not 64 (a hex SHA-256),
        // counts as nothing published.
        if (!latest.available || latest.sha256.length != 64) {
            return Outcome("No copy of SightLock is published on the server yet. This is version $installed.", false)
                .also { appPrefs.setSelfUpdateMessage(it.message) }
        }
        // Compare against the fingerprint of the APK this phone is running rather than the bare
        // versionName.
        if (ownApkFingerprint(context, packageInfo).equals(latest.sha256, ignoreCase = true)) {
            // Equal fingerprints mean the server's file is byte-for-byte the running APK, so
            // nothing is downloaded.
            return Outcome("SightLock is up to date (version $installed).", false)
                .also { appPrefs.setSelfUpdateMessage(it.message) }
        }

        // The download always goes to the same cache path, so a new attempt overwrites the old
        // file and restoreInstallRestrictions knows what to delete.
        val apk = File(context.cacheDir, UPDATE_FILE)
        try {
            downloadUpdate(appPrefs, latest, apk)

            // Do not install whatever answered. Read the file and make sure it is this app, and is
            // newer than this app, before handing it to the installer.
            val incoming = context.packageManager.getPackageArchiveInfo(apk.path, 0)
                ?: return Outcome("The file on the server is not an app. Nothing was installed.", false)
                    .also { appPrefs.setSelfUpdateMessage(it.message) }
            if (incoming.packageName != context.packageName) {
                return Outcome("The file on the server is a different app. Nothing was installed.", false)
                    .also { appPrefs.setSelfUpdateMessage(it.message) }
            }
            // Version codes, not version names, decide what is newer; below API 28 the int code is
            // widened to Long so both sides compare alike.
            val incomingCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                incoming.longVersionCode
            } else {
                @Suppress("DEPRECATION") (incoming.versionCode.toLong())
            }
            val installedCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode
            } else {
                @Suppress("DEPRECATION") (packageInfo.versionCode.toLong())
            }
            // Equal codes are refused too: installed 42 and incoming 42 stops here even though the
            // fingerprints differed.
            if (incomingCode <= installedCode) {
                val message = "The server has version ${incoming.versionName}, which is not newer than this one " +
                    "($installed). Nothing was installed."
                appPrefs.setSelfUpdateMessage(message)
                return Outcome(message, false)
            }

            // installUpdate only commits the session and the outcome arrives later by broadcast,
            // which is why the message says installing rather than installed.
            installUpdate(context, apk)
            val message = "Installing version ${incoming.versionName}. SightLock closes and opens again by itself " +
                "in a few seconds."
            appPrefs.setSelfUpdateMessage(message)
            return Outcome(message, true)
        } catch (t: Throwable) {
            // Only ever the single pending update file.
            apk.delete()
            // Rethrown so checkForUpdateIfDue logs it and a manual caller sees the error.
            throw t
        }
    }

    /**
     * Downloads the update to [dest]. Only from this phone's own server over https, and only when the
     * file's size and fingerprint match what the server said about it.
     */
    private fun downloadUpdate(appPrefs: AppPrefs, latest: AppVersion, dest: File) {
        // Without a stored server address there is no host to compare the update address with, so
        // the download fails.
        val serverUrl = ServerUrlResolver.resolveServerUrl(appPrefs) ?: error("No server address")
        val server = URL(serverUrl)
        val url = URL(latest.url)
        // The update URL must have the same host as the resolved server URL and use https, or
        // nothing is fetched.
        if (url.host != server.host || url.protocol != "https") {
            error("The update address is not this phone's server")
        }
        // Refuse sizes that are empty or larger than any APK should be.
        val size = latest.size
        // 150L * 1024 * 1024 is 157,286,400 bytes; the Long literal keeps the product in 64-bit
        // arithmetic.
        if (size <= 0 || size > 150L * 1024 * 1024) error("The update has an unexpected size")
        val conn = (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 60_000
        }
        try {
            // Any status other than 200 aborts before anything is written to the destination file.
            if (conn.responseCode != 200) error("The server answered ${conn.responseCode}")
            conn.inputStream.use { input -> dest.outputStream().use { out -> input.copyTo(out) } }
        } finally {
            conn.disconnect()
        }
        // Both the byte count and the hash must equal the server's values; a short or altered file
        // is deleted here before the error propagates.
        if (dest.length() != size || !sha256Hex(dest).equals(latest.sha256, ignoreCase = true)) {
            dest.delete()
            error("The download did not match the server's fingerprint. Nothing was installed.")
        }
    }

    /**
     * Hands the downloaded APK to the system installer, lifting the install restrictions that are on
     * while it does so.
     */
    private fun installUpdate(context: Context, apk: File) {
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        val admin = ComponentName(context, FamilyDeviceAdminReceiver::class.java)
        // Silent installs and restriction changes need device-owner rights, so without them
        // nothing is lifted or installed.
        if (!dpm.isDeviceOwnerApp(context.packageName)) {
            error("SightLock is not in control of this phone, so it cannot update itself.")
        }

        val dps = context.createDeviceProtectedStorageContext()
        val prefs = dps.getSharedPreferences("dorrabex", Context.MODE_PRIVATE)

        // Remember exactly which of the install blocks were on before we lift them.
        val existing = runCatching { dpm.getUserRestrictions(admin) }.getOrNull()
        // If the current restrictions cannot be read, existing is null and nothing counts as
        // lifted. Example: with only DISALLOW_INSTALL_APPS on, lifted holds just that one.
        val lifted = installRestrictions.filter { existing?.getBoolean(it, false) == true }.toSet()
        // The record is written before anything is cleared, so a crash mid-install still leaves
        // restoreInstallRestrictions something to read.
        prefs.edit().putStringSet("self_update_lifted", lifted).apply()
        // Each clear runs in its own runCatching, so one failure does not stop the others.
        for (r in lifted) runCatching { dpm.clearUserRestriction(admin, r) }

        try {
            val installer = context.packageManager.packageInstaller
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
                setAppPackageName(context.packageName)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // Let the install go through without the user confirming it.
                    setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
                }
            }
            val sessionId = installer.createSession(params)
            // The APK is streamed into the session with its exact length, and fsync flushes the
            // written bytes before commit.
            installer.openSession(sessionId).use { session ->
                try {
                    apk.inputStream().use { input ->
                        session.openWrite("dorrabex.apk", 0, apk.length()).use { out ->
                            input.copyTo(out)
                            session.fsync(out)
                        }
                    }
                    // The result broadcast is limited to this package; FLAG_MUTABLE on API 31 and up
                    // lets the installer add its status extras to the intent.
                    val done = Intent("com.dorrabex.dpc.SELF_UPDATE_RESULT").setPackage(context.packageName)
                    val pending = PendingIntent.getBroadcast(
                        context,
                        7701,
                        done,
                        PendingIntent.FLAG_UPDATE_CURRENT or
                            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0),
                    )
                    session.commit(pending.intentSender)
                } catch (t: Throwable) {
                    // A failed copy or commit leaves no staged session behind.
                    session.abandon()
                    throw t
                }
            }
            // After a successful commit the restrictions stay lifted; only the catch below puts
            // them back from this method.
            Log.i(TAG, "Self-update: install committed")
        } catch (t: Throwable) {
            // The install did not go through, so put the install blocks back.
            restoreInstallRestrictions(context)
            throw t
        }
    }

    /**
     * Puts back the install blocks [installUpdate] took off, then forgets them and deletes the
     * downloaded update.
     */
    @JvmStatic
    fun restoreInstallRestrictions(context: Context) {
        val dps = context.createDeviceProtectedStorageContext()
        val prefs = dps.getSharedPreferences("dorrabex", Context.MODE_PRIVATE)
        // toSet copies the stored set, since a set returned by getStringSet must not be modified.
        val lifted = prefs.getStringSet("self_update_lifted", emptySet())?.toSet() ?: emptySet()
        // An empty record means nothing was lifted, so there is nothing to put back.
        if (lifted.isEmpty()) return

        runCatching {
            val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
            val admin = ComponentName(context, FamilyDeviceAdminReceiver::class.java)
            if (dpm.isDeviceOwnerApp(context.packageName)) {
                // The policy in force: a trial level while one runs, else the last policy received.
                val json = (if (prefs.getString("try_out_kind", null) == "level") {
                    prefs.getString("try_out_policy", null)
                } else {
                    null
                }) ?: prefs.getString("last_policy_json", null)
                // Missing or unparseable policy JSON leaves policy null, and then every lifted
                // restriction is put back.
                val policy = json?.let { runCatching { PolicyDecoder.decode(JSONObject(it)) }.getOrNull() }
                var restore: Set<String> = lifted
                if (policy != null) {
                    // Put back only what the policy still asks for, plus what it requires here.
                    val wanted = lifted.toMutableSet()
                    // Example: lifted {APPS, UNKNOWN_SOURCES} with a policy listing only APPS
                    // gives {APPS}, to which whatever PolicyUtils.restrictionsFor returns is
                    // added.
                    wanted.retainAll(policy.userRestrictions.toSet())
                    restore = wanted + PolicyUtils.restrictionsFor(context, policy)
                }
                // A throwing addUserRestriction ends the loop inside runCatching, and the failure
                // is logged.
                for (r in restore) dpm.addUserRestriction(admin, r)
            }
        }.onFailure { Log.w(TAG, "Could not put back the install block after an update", it) }

        // The record is cleared even when restoring failed, so a later call does not retry it.
        prefs.edit().putStringSet("self_update_lifted", emptySet()).apply()
        File(context.cacheDir, UPDATE_FILE).delete()
    }

    /**
     * The SHA-256 of the APK this app is running from. Worked out over the whole file and remembered
     * against the install time, so it is only read again after an update.
     */
    private fun ownApkFingerprint(context: Context, info: PackageInfo): String {
        val prefs = context.createDeviceProtectedStorageContext()
            .getSharedPreferences("dorrabex", Context.MODE_PRIVATE)
        // lastUpdateTime changes when the package is replaced, so it keys the cache; the stored
        // value has the form time, colon, hex digest.
        val stamp = "${info.lastUpdateTime}:"
        val cached = prefs.getString("own_apk_sha", null)
        if (cached != null && cached.startsWith(stamp)) return cached.removePrefix(stamp)
        // sourceDir is the installed base APK, and the whole file is hashed.
        val fingerprint = sha256Hex(File(context.applicationInfo.sourceDir))
        prefs.edit().putString("own_apk_sha", stamp + fingerprint).apply()
        return fingerprint
    }

    private fun sha256Hex(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            // Reading 64 KB at a time keeps even a 150 MB APK out of memory.
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Each byte becomes two lowercase hex digits, 64 characters in all, which matches the
        // length check in checkForUpdate.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private const val TAG = "DorraBex"
    private const val UPDATE_FILE = "dorrabex-update.apk"

    // Once every six hours.
    private const val CHECK_INTERVAL_MS = 21_600_000L
}
