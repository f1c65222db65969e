/*
 * Gathers static helpers for a device-shielding app: a lazily created shared connection manager,
 * per-restriction SDK floors, a check of Accessibility-based helper apps, and raw IPv4/IPv6, UDP
 * and TCP packet parsing and building. syncHelpers reads the device-protected "dorrabex"
 * preferences, stores a report of each helper, picks the helpers that count as armed, raises or
 * clears an ongoing notification, and on a state change decodes the stored policy so suspensions
 * are applied again. The packet code shares big-endian read and write helpers and one
 * ones'-complement checksum; builders fill and checksum the transport header first, then wrap it
 * in an IP header.
 */
package app.policy

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.core.app.NotificationCompat
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.SignatureException
import java.security.cert.CertificateException
import kotlin.math.min

object ShieldHelpers {
    @Throws(
        IOException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        SignatureException::class,
        CertificateException::class
    )
    /**
     * Double-checked creation: the unlocked read returns an existing instance quickly, and the
     * second read inside the lock stops two threads that both saw null from each building a
     * manager. The application context is stored rather than the caller's context.
     */
    fun getConnectionManager(context: Context): FamilyAdbConnectionManager {
        return FamilyAdbConnectionManager.instance ?: synchronized(this) {
            FamilyAdbConnectionManager.instance
                ?: FamilyAdbConnectionManager(context.applicationContext).also { FamilyAdbConnectionManager.instance = it }
        }
    }

    // Lowest SDK level for a user restriction; 21 for any other.
    @JvmStatic
    fun minSdkForRestriction(restriction: String): Int {
        // Keys must match exactly, so a key with different case or spacing gets the else value.
        return when (restriction) {
            "no_add_private_profile" -> 35
            "no_unified_password" -> 28
            "no_record_audio" -> 23
            "no_network_reset" -> 26
            "no_config_brightness" -> 28
            "no_printing" -> 28
            "no_ambient_display" -> 28
            "no_install_unknown_sources_globally" -> 29
            "no_airplane_mode" -> 28
            "no_config_screen_timeout" -> 28
            "no_bluetooth_sharing" -> 26
            "no_wallpaper" -> 24
            "no_content_suggestions" -> 29
            "no_bluetooth" -> 26
            "no_set_user_icon" -> 23
            "no_oem_unlock" -> 26
            "disallow_config_private_dns" -> 29
            "no_run_in_background" -> 26
            "no_config_location" -> 28
            "no_data_roaming" -> 23
            "no_autofill" -> 26
            "no_safe_boot" -> 23
            "no_user_switch" -> 28
            "no_remove_managed_profile" -> 23
            "no_set_wallpaper" -> 24
            "no_content_capture" -> 29
            "no_grant_admin" -> 34
            "no_config_date_time" -> 28
            else -> 21
        }
    }

    /**
     * Synchronizing on the object serializes whole runs, so two callers cannot interleave the read
     * of helper_off with its write and both log and reapply.
     */
    @Synchronized
    fun syncHelpers(context: Context) {
        // Device-protected storage is readable before the first unlock, so this check can also run
        // in direct boot.
        val prefs = context.createDeviceProtectedStorageContext()
            .getSharedPreferences("dorrabex", Context.MODE_PRIVATE)
        // Any failed guard returns before a single preference is written.
        if (prefs.getString("edition", null) != "adult") return
        if (prefs.getString("device_id", null) == null) return
        if (prefs.getString("device_secret", null) == null) return
        if (prefs.getBoolean("adult_released", false)) return

        val helperPackages = prefs.getStringSet("helper_apps", emptySet()) ?: emptySet()
        // An empty helper set stores null rather than an empty array; otherwise the report is kept
        // as a JSON array string.
        val report = if (helperPackages.isEmpty()) null else buildHelperReport(context, helperPackages).toString()
        prefs.edit().putString("helper_report", report).apply()

        val filterEnabledInSettings = isAccessibilityServiceEnabled(context, context.packageName)
        prefs.edit().putBoolean("screen_filter_service_on", filterEnabledInSettings).apply()

        val filterTurnedOn = prefs.getBoolean("screen_filter_on", false)
        val faceBlurTurnedOn = prefs.getBoolean("face_blur_on", false)
        // Either the filter or face blur being on counts as the screen filter running, which
        // decides in getArmedHelpers whether this app's own package may be dropped from the list.
        val screenFilterRunning = filterTurnedOn || faceBlurTurnedOn
        val armedHelperPackages = getArmedHelpers(context, helperPackages, screenFilterRunning)

        val missingHelpers: List<String> =
            if (armedHelperPackages.isEmpty()) emptyList() else selectNotEnabledHelpers(context, armedHelperPackages)

        val earlierAlert = prefs.getBoolean("helper_off", false)
        val missingNow = missingHelpers.isNotEmpty()
        // The notification is refreshed or cancelled on every run, even when the state is
        // unchanged, so its text follows the current list; setOnlyAlertOnce keeps repeats quiet.
        if (missingNow) showHelperNotification(context, missingHelpers) else cancelHelperNotification(context)
        // Everything below runs only on a transition: with helper_off false and one helper now
        // off, true is stored, logged and suspensions reapplied; the next run with that helper
        // still off returns here.
        if (missingNow == earlierAlert) return
        prefs.edit().putBoolean("helper_off", missingNow).apply()
        Log.i("DorraBex", "Helper apps: " + if (missingNow) "switched off: $missingHelpers" else "all on again")

        var json: String? = null
        // A try-out policy is used only when its kind is "level"; otherwise, or when it is absent,
        // the last stored policy is used, and with neither the method returns.
        if (prefs.getString("try_out_kind", null) == "level") {
            json = prefs.getString("try_out_policy", null)
        }
        if (json == null) {
            json = prefs.getString("last_policy_json", null)
        }
        if (json == null) {
            json = prefs.getString("last_policy_json", null)
            if (json == null) return
        }
        // Malformed JSON and a decode failure both lead to a null policy and a silent return,
        // leaving suspensions as they were.
        val decoded = runCatching { PolicyDecoder.decode(JSONObject(json)) }
        val policy = if (decoded.isFailure) null else decoded.getOrThrow()
        if (policy == null) return
        // Failures are logged and not rethrown; helper_off is already saved, so the next run with
        // the same state returns early at the transition check.
        runCatching { DevicePolicyApplier(context).applySuspensions(policy) }.onFailure {
            Log.w("DorraBex", "Helper apps: could not update suspended apps", it)
        }
    }

    @JvmStatic
    fun getArmedHelpers(
        context: Context,
        helpers: Collection<String>,
        screenFilterRunning: Boolean
    ): List<String> {
        // Below Android 11, or with no filter running, every helper is checked, this app included.
        if (!screenFilterRunning || Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return helpers.toList()
        }
        val prefs = context.createDeviceProtectedStorageContext()
            .getSharedPreferences("dorrabex", Context.MODE_PRIVATE)
        val armed: Boolean
        // Once screen_filter_armed is set it stays set; nothing in this method clears it.
        if (prefs.getBoolean("screen_filter_armed", false)) {
            armed = true
        } else {
            // Arms the screen filter the first time its service is seen on in Accessibility.
            val filterInAccessibility = isAccessibilityServiceEnabled(context, context.packageName)
            if (filterInAccessibility) prefs.edit()
                .putBoolean("screen_filter_armed", true)
                .apply()
            armed = filterInAccessibility
            if (filterInAccessibility) Log.i(
                "DorraBex",
                "Screen filter: switched on in Accessibility for the first time; guarded from now on"
            )
        }
        // When armed, this app's own package is removed from the list, e.g. [com.a, own package]
        // gives [com.a].
        return if (armed) helpers.toList().minus(context.packageName)
        else helpers.toList()
    }

    @JvmStatic
    fun showHelperNotification(context: Context, missing: List<String>) {
        // Each package is shown by its app label, falling back to the raw package name when lookup
        // fails, for example for an uninstalled package.
        val names = missing.joinToString(", ") { pkg ->
            runCatching {
                val pm = context.packageManager
                pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString()
            }.getOrDefault(pkg)
        }
        runCatching {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val channel = NotificationChannel(
                "helpers",
                "Helper apps",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Shown when a protected helper app, such as HaramBlur, is switched off."
            }
            // Creating a channel whose id already exists does not reset it, so calling this on
            // every run is allowed.
            nm.createNotificationChannel(channel)
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls;
            // FLAG_IMMUTABLE is required for apps targeting Android 12 and later.
            val openSettings = PendingIntent.getActivity(
                context, 0,
                Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val message =
                "$names is switched off, so browsers and social and video apps are suspended. " +
                "Tap to open Accessibility and switch $names back on: they come back straight away."
            val notification = NotificationCompat.Builder(context, "helpers")
                .setSmallIcon(android.R.drawable.ic_lock_idle_lock)
                .setContentTitle("Switch $names back on")
                .setContentText(message)
                .setStyle(NotificationCompat.BigTextStyle().bigText(message))
                .setContentIntent(openSettings)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .build()
            // The fixed id makes each call replace the previous notification, and
            // cancelHelperNotification removes it by the same id.
            nm.notify(4410, notification)
        }.onFailure {
            Log.w("DorraBex", "Helper apps: could not show the notification", it)
        }
    }

    @JvmStatic
    fun cancelHelperNotification(context: Context) {
        // Failures are dropped silently, unlike showHelperNotification, which logs them.
        runCatching {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.cancel(4410)
        }
    }

    @JvmStatic
    fun isPackageInstalled(context: Context, pkg: String): Boolean {
        // getPackageInfo throws for an unknown package, which becomes false here.
        return runCatching {
            context.packageManager.getPackageInfo(pkg, 0)
            true
        }.getOrDefault(false)
    }

    @JvmStatic
    fun buildHelperReport(context: Context, helperPackages: Set<String>): JSONArray {
        val report = JSONArray()
        for (pkg in helperPackages) {
            val installed = isPackageInstalled(context, pkg)
            val label = if (installed) {
                // This app's own package gets a fixed label instead of the label from the package
                // manager.
                if (pkg == context.packageName) "SightLock screen filter"
                else runCatching {
                    val pm = context.packageManager
                    pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString()
                }.getOrDefault(pkg)
            } else pkg
            // "on" is true for an installed app that has no accessibility service or has its
            // service enabled; installed with a disabled service gives false, and an uninstalled
            // app is always false.
            report.put(
                JSONObject()
                    .put("package", pkg)
                    .put("label", label)
                    .put("installed", installed)
                    .put("on", installed && (!hasAccessibilityService(context, pkg) || isAccessibilityServiceEnabled(context, pkg)))
            )
        }
        return report
    }

    @JvmStatic
    fun selectNotEnabledHelpers(context: Context, helperPackages: List<String>): ArrayList<String> {
        val missing = ArrayList<String>()
        for (pkg in helperPackages) {
            // Uninstalled packages and ones without an accessibility service are never reported,
            // so only an installed, disabled service counts as missing.
            if (isPackageInstalled(context, pkg) && hasAccessibilityService(context, pkg) && !isAccessibilityServiceEnabled(context, pkg)) {
                missing.add(pkg)
            }
        }
        return missing
    }

    @JvmStatic
    fun hasAccessibilityService(context: Context, packageName: String): Boolean {
        return runCatching {
            // Only services in the given package that handle the AccessibilityService action are
            // matched; any exception yields false.
            val services = context.packageManager.queryIntentServices(
                Intent("android.accessibilityservice.AccessibilityService").setPackage(packageName), 0
            )
            services.isNotEmpty()
        }.getOrDefault(false)
    }

    @JvmStatic
    fun isAccessibilityServiceEnabled(context: Context, pkg: String): Boolean {
        val enabled = runCatching {
            // The setting is a colon-separated list of component names such as pkg/.Service; null
            // or a failed read becomes an empty string.
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
        }.getOrNull().orEmpty()
        // Matching on the "pkg/" prefix keeps a longer package from matching, e.g. com.a does not
        // match com.ab/.S.
        return enabled.split(':').any { it.startsWith("$pkg/") }
    }

    @JvmStatic
    fun parseIpPacket(length: Int, data: ByteArray): IpPacket? {
        // Fewer than 20 bytes cannot hold an IPv4 header, and 48 is checked separately for IPv6.
        if (length < 20) return null
        val version = (data[0].toInt() shr 4) and 0xF
        if (version == 4) {
            // The header length field counts 32-bit words: a first byte of 0x45 gives 5 * 4 = 20
            // bytes.
            val headerLength = (data[0].toInt() and 0xF) * 4
            // Requiring 8 bytes past the header keeps the port reads below inside the array.
            if (headerLength < 20 || length < headerLength + 8) return null
            // Masking bytes 6-7 with 0x3FFF keeps the More Fragments bit and the fragment offset,
            // so any fragment returns null; the Don't Fragment bit is ignored.
            if (readShort(6, data) and 0x3FFF != 0) return null
            return IpPacket(
                data, length, 4, data[9].toInt() and 0xFF, headerLength,
                data.copyOfRange(12, 16), data.copyOfRange(16, 20),
                readShort(headerLength, data), readShort(headerLength + 2, data)
            )
        }
        // The 40-byte fixed header is assumed with Next Header at byte 6; 48 covers that header
        // plus 8 transport bytes, and ports are read right after it.
        if (version == 6 && length >= 48) {
            return IpPacket(
                data, length, 6, data[6].toInt() and 0xFF, 40,
                data.copyOfRange(8, 24), data.copyOfRange(24, 40),
                readShort(40, data), readShort(42, data)
            )
        }
        return null
    }

    @JvmStatic
    fun readShort(offset: Int, b: ByteArray): Int {
        // Big-endian: bytes 0x12, 0x34 give 0x1234 = 4660; masking with 0xFF stops negative bytes
        // from sign-extending.
        return (b[offset].toInt() and 0xFF shl 8) or (b[offset + 1].toInt() and 0xFF)
    }

    @JvmStatic
    fun readUnsignedInt(offset: Int, data: ByteArray): Long {
        // Built in a Long so values above 0x7FFFFFFF stay positive, e.g. FF FF FF FF gives
        // 4294967295.
        return ((data[offset].toLong() and 0xFF shl 24) or (data[offset + 1].toLong() and 0xFF shl 16) or
                (data[offset + 2].toLong() and 0xFF shl 8) or (data[offset + 3].toLong() and 0xFF))
    }

    @JvmStatic
    fun writeShort(offset: Int, value: Int, data: ByteArray) {
        // Only the low 16 bits are written, big-endian; 0x12345 writes 0x23, 0x45.
        data[offset] = (value shr 8).toByte()
        data[offset + 1] = value.toByte()
    }

    @JvmStatic
    fun writeInt(data: ByteArray, offset: Int, value: Long) {
        // Only the low 32 bits are written, big-endian.
        data[offset] = (value shr 24).toByte()
        data[offset + 1] = (value shr 16).toByte()
        data[offset + 2] = (value shr 8).toByte()
        data[offset + 3] = value.toByte()
    }

    @JvmStatic
    fun checksum(first: ByteArray, second: ByteArray): Int {
        var sum = 0L
        // oddByte carries over from the first array to the second, so the two are summed as one
        // byte stream and an odd-length first array keeps the pairing intact.
        var oddByte = false
        for (b in first) {
            var v = (b.toInt() and 0xFF)
            // Bytes at even positions are the high half of a 16-bit word; a trailing odd byte acts
            // as if padded with zero.
            if (!oddByte) v = v shl 8
            sum += v
            oddByte = !oddByte
        }
        for (b in second) {
            var v = (b.toInt() and 0xFF)
            if (!oddByte) v = v shl 8
            sum += v
            oddByte = !oddByte
        }
        // Folds carries back into the low 16 bits until none remain, e.g. 0x1FFFE becomes 0xFFFE +
        // 1 = 0xFFFF.
        while (true) {
            val carry = sum shr 16
            if (carry == 0L) break
            sum = (sum and 0xFFFF) + carry
        }
        // Returns the ones' complement of the folded sum, so a sum of 0xFFFF gives 0.
        return (sum.inv() and 0xFFFF).toInt()
    }

    @JvmStatic
    fun buildUdpPacket(
        version: Int, source: ByteArray, destination: ByteArray,
        sourcePort: Int, destinationPort: Int, payload: ByteArray, payloadLength: Int
    ): ByteArray {
        // The UDP length counts the 8-byte header plus payload; only the first payloadLength bytes
        // of payload are copied.
        val udpLength = 8 + payloadLength
        val udp = ByteArray(udpLength)
        writeShort(0, sourcePort, udp)
        writeShort(2, destinationPort, udp)
        writeShort(4, udpLength, udp)
        System.arraycopy(payload, 0, udp, 8, payloadLength)
        // The checksum covers the pseudo-header and the UDP bytes while the checksum field is
        // still zero.
        var result = checksum(buildPseudoHeader(source, destination, 17, udpLength), udp)
        // A computed 0 is sent as 0xFFFF, because a zero UDP checksum means none was computed.
        if (result == 0) result = 0xFFFF
        writeShort(6, result, udp)
        return buildIpPacket(version, source, destination, udp, 17)
    }

    @JvmStatic
    fun extractUdpPayload(packet: IpPacket): ByteArray? {
        if (packet.protocol != 17) return null
        val headerLength = packet.headerLength
        // The UDP length field bounds the payload and the received length caps it: header 20, UDP
        // length 30 and 45 bytes received give bytes 28 to 45.
        val udpEnd = headerLength + readShort(headerLength + 4, packet.data)
        val end = min(packet.length, udpEnd)
        // A datagram with no payload returns null rather than an empty array.
        if (end <= headerLength + 8) return null
        return packet.data.copyOfRange(headerLength + 8, end)
    }

    @JvmStatic
    fun buildIpPacket(version: Int, source: ByteArray, destination: ByteArray, protocolData: ByteArray, protocol: Int): ByteArray {
        val ip: ByteArray
        if (version == 4) {
            val header = 20
            ip = ByteArray(header + protocolData.size)
            // 0x45 is version 4 with a 20-byte header and no options.
            ip[0] = (0x45).toByte()
            writeShort(2, ip.size, ip)
            writeShort(6, 0x4000, ip) // Don't Fragment
            ip[8] = 64 // Max Hops
            ip[9] = protocol.toByte()
            System.arraycopy(source, 0, ip, 12, 4)
            System.arraycopy(destination, 0, ip, 16, 4)
            // The header checksum covers only the 20 header bytes and is computed while its own
            // field is zero, before the transport data is copied in.
            writeShort(10, checksum(ByteArray(0), ip.copyOfRange(0, header)), ip)
            System.arraycopy(protocolData, 0, ip, header, protocolData.size)
        } else {
            // There is no header checksum here, and the payload length field excludes the 40-byte
            // fixed header.
            ip = ByteArray(40 + protocolData.size)
            ip[0] = (0x60).toByte()
            writeShort(4, protocolData.size, ip)
            ip[6] = protocol.toByte() // Next Header
            ip[7] = 64 // Max Hops
            System.arraycopy(source, 0, ip, 8, 16)
            System.arraycopy(destination, 0, ip, 24, 16)
            System.arraycopy(protocolData, 0, ip, 40, protocolData.size)
        }
        return ip
    }

    @JvmStatic
    fun buildPseudoHeader(source: ByteArray, destination: ByteArray, protocol: Int, transportLength: Int): ByteArray {
        // A 4-byte source selects the 12-byte IPv4 form; any other size is treated as IPv6 and 16
        // bytes are copied.
        if (source.size == 4) {
            val pseudo = ByteArray(12)
            System.arraycopy(source, 0, pseudo, 0, 4)
            System.arraycopy(destination, 0, pseudo, 4, 4)
            pseudo[9] = protocol.toByte()
            writeShort(10, transportLength, pseudo)
            return pseudo
        }
        // IPv6 form: both addresses, a 32-bit length at offset 32, three zero bytes, then the
        // protocol at 39.
        val pseudo = ByteArray(40)
        System.arraycopy(source, 0, pseudo, 0, 16)
        System.arraycopy(destination, 0, pseudo, 16, 16)
        writeInt(pseudo, 32, transportLength.toLong())
        pseudo[39] = protocol.toByte()
        return pseudo
    }

    @JvmStatic
    fun buildTcpSegment(
        version: Int, source: ByteArray, destination: ByteArray,
        sourcePort: Int, destinationPort: Int, sequence: Long, acknowledgement: Long,
        flags: Int, window: Int, payload: ByteArray, payloadOffset: Int, payloadLength: Int, mss: Int
    ): ByteArray {
        // Only the MSS option is ever written; mss of 0 or less leaves the header at 20 bytes.
        val optionsLength = if (mss > 0) 4 else 0
        val headerLength = 20 + optionsLength
        val segment = ByteArray(headerLength + payloadLength)
        writeShort(0, sourcePort, segment)
        writeShort(2, destinationPort, segment)
        writeInt(segment, 4, sequence and 0xFFFFFFFFL)
        writeInt(segment, 8, acknowledgement and 0xFFFFFFFFL)
        // The data offset in 32-bit words goes in the top four bits: a 24-byte header gives 6,
        // written as 0x60.
        segment[12] = ((headerLength / 4) shl 4).toByte()
        // Only the low eight flag bits fit in byte 13.
        segment[13] = flags.toByte()
        // The window is clamped to 16 bits, e.g. 70000 is sent as 65535.
        writeShort(14, window.coerceIn(0, 0xFFFF), segment)
        if (mss > 0) {
            segment[20] = 2 // Option: Max Segment Size
            segment[21] = 4 // Option Length: 4 bytes
            writeShort(22, mss, segment) // Max Segment Size value
        }
        if (payloadLength > 0) System.arraycopy(payload, payloadOffset, segment, headerLength, payloadLength)
        // The checksum covers the pseudo-header and the whole segment while its field is still
        // zero; unlike UDP, a result of 0 is written as it is.
        writeShort(16, checksum(buildPseudoHeader(source, destination, 6, segment.size), segment), segment)
        return buildIpPacket(version, source, destination, segment, 6)
    }

    @JvmStatic
    fun buildTcpSegmentPlain(
        version: Int, source: ByteArray, destination: ByteArray,
        sourcePort: Int, destinationPort: Int, sequence: Long, acknowledgement: Long, flags: Int
    ): ByteArray {
        // Sends a control segment with a zero window, no payload and no MSS option.
        return buildTcpSegment(version, source, destination, sourcePort, destinationPort, sequence, acknowledgement, flags, 0, ByteArray(0), 0, 0, 0)
    }
}
