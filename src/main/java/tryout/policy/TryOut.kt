/*
 * Provides top-level helpers for a try-out mode for filtering levels, along with small utilities
 * for exceptions, channels and trigger names. Try-out state lives in
 * device-protected shared preferences. When try_out_kind is set, the mode is on; try_out_name
 * feeds the notification text, and last_policy_json holds the level to return to.
 * showTryOutNotification posts an ongoing notification whose broadcast ends the try-out.
 * ensureTryOutNotification reposts it only while try_out_kind is set, and endTryOut clears the
 * state through clearTryOutState, reapplies the stored policy and schedules a report.
 * buildSafeSearchChecks and checkForcedSafeSearch turn live DNS answers from the forwarder into pass
 * or fail lines.
 */
package tryout.policy

import android.content.Context
import android.util.Log
import androidx.core.app.NotificationCompat
import app.constraint.controllers.DeferredAction
import app.policy.AppPrefs
import app.policy.DevicePolicyApplier
import app.policy.DnsMessage
import app.policy.Line
import app.policy.Policy
import app.policy.PolicyDecoder
import app.policy.Transport
import app.policy2.encodeTlv
import app.work.impl.DispatchLambda
import java.io.Closeable
import java.util.Date
import java.util.concurrent.CancellationException
import kotlin.concurrent.thread
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject

/**
 * Returns a backtick-quoted identifier, so table user with trigger type INSERT gives
 * `room_table_modification_trigger_user_INSERT` including the backticks.
 */
fun triggerTableName(tableName: String, triggerType: String): String =
        "`room_table_modification_trigger_${tableName}_$triggerType`"

/**
 * Asking to remove the element's own key yields EmptyCoroutineContext; any other key returns the
 * element unchanged.
 */
fun minusKey(element: CoroutineContext.Element, key: CoroutineContext.Key<*>): CoroutineContext =
        if (element.key == key) EmptyCoroutineContext else element

var pendingFlag: Boolean? = null

fun plus(element: CoroutineContext.Element, context: CoroutineContext): CoroutineContext =
        element.plus(context)

var appContext: Context? = null

fun addSuppressedException(e1: Throwable, exception: Throwable) {
    // Self-suppression is skipped because Throwable.addSuppressed throws IllegalArgumentException
    // when given the same throwable.
    if (e1 !== exception) {
        e1.addSuppressed(exception)
    }
}

/**
 * A transform, when given, overrides every type check. Null and CharSequence are appended
 * directly, and StringBuilder writes a null as the text null. A Char goes in as one character, not
 * its numeric code, and anything else goes through toString.
 */
fun StringBuilder.appendTo(obj: Any?, transform: ((Any?) -> CharSequence)?) {
    if (transform != null) {
        val result = transform(obj)
        append(result)
    } else if (obj == null || obj is CharSequence) {
        append(obj as CharSequence?)
    } else if (obj is Char) {
        append(obj)
    } else {
        append(obj.toString())
    }
}

suspend fun awaitCloseProducer(producer: ProducerScope<*>, block: DeferredAction) {
    // The check compares the Job by identity, so a child coroutine of the producer is also
    // rejected.
    if (coroutineContext[Job] !== producer) {
        throw IllegalStateException("awaitClose() can only be invoked from the producer context")
    }
    try {
        // Suspends until the callback registered through invokeOnClose resumes the continuation;
        // the finally block then runs block whether that ends in resumption, cancellation or an
        // exception.
        suspendCancellableCoroutine<Unit> { cont ->
            val resume = DispatchLambda(9, cont)
            producer.channel.invokeOnClose { resume.invoke(it) }
        }
    } finally {
        block.invoke()
    }
}

fun checkToIndex(toIndex: Int, size: Int) {
    // toIndex equal to size passes, since it is an exclusive bound.
    if (toIndex > size) {
        throw IndexOutOfBoundsException(
                "toIndex ($toIndex) is greater than size ($size).")
    }
}

fun clearTryOutState(context: Context) {
    val prefs = context.createDeviceProtectedStorageContext()
        .getSharedPreferences("dorrabex", Context.MODE_PRIVATE)
    // Each key is written in its own asynchronous apply. The name is reset to an empty string and
    // the start time to zero rather than removed, and last_policy_json is left in place for
    // endTryOut to read.
    prefs.edit().remove("try_out_kind").apply()
    prefs.edit().remove("try_out_policy").apply()
    prefs.edit().putString("try_out_name", "").apply()
    prefs.edit().putLong("try_out_started", 0L).apply()
    val nm = context.getSystemService(Context.NOTIFICATION_SERVICE)
        as android.app.NotificationManager
    // Cancelling is wrapped so a failure from the notification service cannot stop the caller.
    Result.runCatching { nm.cancel(TRY_OUT_NOTIFICATION) }
}

suspend fun consumeEachFromChannel(collector: FlowCollector<Any?>, channel: ReceiveChannel<Any?>, cancelOnFinish: Boolean) {
    try {
        val iterator = channel.iterator()
        while (iterator.hasNext()) {
            // next throws the stored close cause, or a default close exception, once the channel
            // is closed.
            val element = iterator.next()
            collector.emit(element)
        }
    } catch (throwable: Throwable) {
        // On any failure with cancelOnFinish, the channel is cancelled with the
        // CancellationException itself or with a new one carrying the failure as its cause, and
        // the original throwable is rethrown.
        if (cancelOnFinish) {
            val cancellation = throwable as? CancellationException
                ?: CancellationException("Channel was consumed, consumer had failed")
                    .also { it.initCause(throwable) }
            channel.cancel(cancellation)
        }
        throw throwable
    }
    if (cancelOnFinish) {
        // On a normal end, the channel is cancelled with a null cause.
        channel.cancel(null)
    }
}

fun closeFinally(closeable: Closeable?, e1: Throwable?) {
    if (closeable == null) return
    // With no pending exception, a close failure propagates to the caller. With one, it is
    // attached as suppressed so that the first cause stays the one thrown.
    if (e1 == null) {
        closeable.close()
    } else {
        try {
            closeable.close()
        } catch (closeException: Throwable) {
            addSuppressedException(e1, closeException)
        }
    }
}

fun endTryOut(context: Context) {
    val prefs = context.createDeviceProtectedStorageContext()
        .getSharedPreferences("dorrabex", Context.MODE_PRIVATE)
    val kind = prefs.getString("try_out_kind", null)
    // Calling this again is harmless: with no try_out_kind, only the notification is cancelled.
    if (kind == null) {
        // Not in try-out mode; just make sure the drawer notification is gone.
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE)
            as android.app.NotificationManager
        Result.runCatching { nm.cancel(TRY_OUT_NOTIFICATION) }
        return
    }

    // Step out right away: clear the marker and hide the notification.
    clearTryOutState(context)

    // Get back to the level that is set.
    val stored = prefs.getString("last_policy_json", null)?.let {
        runCatching { PolicyDecoder.decode(JSONObject(it)) }.getOrNull()
    }
    // A missing key, malformed JSON or a decoder exception leaves stored null; then no policy is
    // applied and the scheduled action gets a null report.
    val report = stored?.let { DevicePolicyApplier(context).applyPolicy(it) }

    Log.i("DorraBex", "Try-out ended by the person")
    val appCtx = context.applicationContext
    // The action is built with the application context rather than the caller's context and is
    // queued under a fixed name.
    val reportAction = DeferredAction(appCtx, report, 10)
    thread(name = "dorrabex-try-out-report") { reportAction.invoke() }
}

/**
 * Reads the live policy: a level try-out's own policy while one runs, else the last stored
 * policy; null when there is none or it cannot be decoded.
 */
fun loadPolicy(appPrefs: AppPrefs): Policy? {
    val tryOut = if (appPrefs.prefs.getString("try_out_kind", null) == "level") {
        appPrefs.prefs.getString("try_out_policy", null)
    } else null
    val json = tryOut ?: appPrefs.prefs.getString("last_policy_json", null) ?: return null
    // A missing key and an undecodable value both end in null, so callers cannot tell them apart.
    return runCatching { PolicyDecoder.decode(JSONObject(json)) }.getOrNull()
}

fun <T> clearRange(array: Array<T?>, fromIndex: Int, toIndex: Int) {
    // Slots from fromIndex up to but excluding toIndex are cleared; fromIndex >= toIndex clears
    // nothing, and out-of-range indices throw from the array access.
    for (index in fromIndex until toIndex) {
        array[index] = null
    }
}

/** Checks through the DNS forwarder that the filtering settings are in force. */
fun buildSafeSearchChecks(forwarder: Transport): ArrayList<Line> {
    val out = ArrayList<Line>()

    // Each check sends its own direct query and adds exactly one line, so a null response fails
    // only its own line and the output always has the same order and count.
    checkForcedSafeSearch(forwarder, out, "Google search: SafeSearch is forced",
        "www.google.com", "forcesafesearch.google.com")
    checkForcedSafeSearch(forwarder, out, "YouTube: Restricted Mode is forced",
        "www.youtube.com", "restrict.youtube.com")
    checkForcedSafeSearch(forwarder, out, "Bing: SafeSearch is forced", "www.bing.com", "strict.bing.com")
    checkForcedSafeSearch(forwarder, out, "DuckDuckGo: safe search is forced",
        "duckduckgo.com", "safe.duckduckgo.com")
    checkForcedSafeSearch(forwarder, out, "Brave Search: safe search is forced",
        "search.brave.com", "forcesafe.search.brave.com")
    run {
        // Passes only when an A record, type 1, carries the one fixed address compared below.
        val resp = Transport.sendDirectQuery(forwarder, "yandex.com")
        var ok = false
        if (resp != null) {
            val records = DnsMessage.parseAnswers(resp)
            ok = records.isNotEmpty() &&
                records.any { it.type == 1 && it.text == "213.180.193.56" }
        }
        out.add(Line(ok, "Yandex: family search is forced"))
    }

    // The family filter's test site must resolve to no address other than 0.0.0.0.
    run {
        val resp = Transport.sendDirectQuery(forwarder, "nudity.testcategory.com")
        var ok = false
        if (resp != null) {
            val addrs = DnsMessage.parseAnswers(resp).filter { it.type == 1 }
            // all() is true on an empty list, so an answer with no A records still passes here;
            // only a null response fails.
            ok = addrs.all { it.text == "0.0.0.0" }
        }
        out.add(Line(ok, "Family filter: the filter test site is blocked"))
    }
    // And the filter must not have taken ordinary sites down with it.
    run {
        val resp = Transport.sendDirectQuery(forwarder, "www.bbc.co.uk")
        var ok = false
        if (resp != null) {
            val addrs = DnsMessage.parseAnswers(resp).filter { it.type == 1 }
            // Unlike the check above, an empty answer fails: at least one A record must be
            // something other than 0.0.0.0.
            ok = addrs.isNotEmpty() && addrs.any { it.text != "0.0.0.0" }
        }
        out.add(Line(ok, "Ordinary websites can be found (bbc.co.uk)"))
    }

    // Other DNS services and search engines with no filter must be refused.
    val blocked = forwarder.blockedDomains
    // These two lines test the forwarder's blocked-domain list rather than DNS answers, and each
    // needs every named domain to be listed.
    out.add(Line(Transport.matchesBlockedDomain("dns.google", blocked) &&
            Transport.matchesBlockedDomain("mozilla.cloudflare-dns.com", blocked) &&
            Transport.matchesBlockedDomain("doh.example.org", blocked),
        "Other DNS services are refused (Google, Cloudflare, and ones on no list)"))
    out.add(Line(Transport.matchesBlockedDomain("www.qwant.com", blocked) &&
            Transport.matchesBlockedDomain("www.startpage.com", blocked),
        "Search engines with no filter are refused (Qwant, Startpage)"))
    return out
}

/**
 * SafeSearch counts as forced when the name answers with a CNAME to the provider's
 * restricted host and also resolves to an address.
 */
fun checkForcedSafeSearch(
    forwarder: Transport,
    out: ArrayList<Line>,
    title: String,
    asks: String,
    expected: String,
) {
    val resp = Transport.sendDirectQuery(forwarder, asks)
    var ok = false
    if (resp != null) {
        val records = DnsMessage.parseAnswers(resp)
        // Type 5 is CNAME and type 1 is A; the CNAME text must equal expected exactly, and both
        // record kinds must be present in the same answer.
        ok = records.isNotEmpty() &&
            records.any { it.type == 5 && it.text == expected } &&
            records.any { it.type == 1 }
    }
    out.add(Line(ok, title))
}

/** DER UTCTime (tag 23) for the given date, always in UTC. */
fun formatUtcTime(d: Date): ByteArray {
    // The pattern yields thirteen ASCII bytes, twelve digits then Z, which encodeTlv wraps with
    // tag 0x17. The UTC zone makes the Z suffix true, and Locale.US keeps the digits ASCII.
    val sdf = java.text.SimpleDateFormat("yyMMddHHmmss'Z'", java.util.Locale.US)
    sdf.timeZone = java.util.TimeZone.getTimeZone("UTC")
    return encodeTlv(0x17, sdf.format(d).toByteArray())
}

/**
 * This id is also the one cancelled in clearTryOutState and endTryOut and looked up in
 * ensureTryOutNotification, so all of them must stay equal.
 */
private const val TRY_OUT_NOTIFICATION = 7702
private const val TRY_OUT_CHANNEL = "try_out"
private const val TRY_OUT_CANCEL = 7703

/** Posts the ongoing try-out notification; tapping it ends the try-out. */
fun showTryOutNotification(context: Context) {
    val nm = context.getSystemService(Context.NOTIFICATION_SERVICE)
        as android.app.NotificationManager

    // Creating the channel on every call is harmless, because registering an existing channel id
    // does not add a second channel.
    nm.createNotificationChannel(
        android.app.NotificationChannel(
        TRY_OUT_CHANNEL, "Try-out mode",
        android.app.NotificationManager.IMPORTANCE_DEFAULT,
    ).apply {
        description = "Shown while you are trying out a level. Tap it to end the try-out."
        setShowBadge(false)
        setSound(null, null)
    })

    // With the same request code and intent, FLAG_UPDATE_CURRENT reuses one PendingIntent, and
    // FLAG_IMMUTABLE stops senders from filling in or changing its intent.
    val cancelPending = android.app.PendingIntent.getBroadcast(
        context,
        TRY_OUT_CANCEL,
        android.content.Intent(context, com.dorrabex.dpc.TryOutReceiver::class.java)
            .setAction("com.dorrabex.dpc.END_TRY_OUT"),
        android.app.PendingIntent.FLAG_IMMUTABLE or android.app.PendingIntent.FLAG_UPDATE_CURRENT,
    )
    // A missing name becomes an empty string, the same value clearTryOutState stores, so the title
    // then reads just the prefix.
    val name = context.createDeviceProtectedStorageContext()
        .getSharedPreferences("dorrabex", Context.MODE_PRIVATE)
        .getString("try_out_name", "") ?: ""

    val builder = NotificationCompat.Builder(context, TRY_OUT_CHANNEL)
    builder.setSmallIcon(android.R.drawable.ic_lock_idle_lock)
    builder.setContentTitle("Try-out mode on: " + name)
    builder.setContentText("Tap here to cancel try-out mode and go back to your level.")
    val style = NotificationCompat.BigTextStyle()
    style.bigText(
        "You are trying out " + name + ". Nothing has changed on your account. " +
            "Tap here to cancel try-out mode and go back to your level at once."
    )
    builder.setStyle(style)
    builder.setContentIntent(cancelPending)
    // The same cancelPending is given twice, so both uses send one broadcast to the receiver with
    // the end action.
    builder.addAction(0, "Cancel try-out mode", cancelPending)
    builder.setOngoing(true)
    builder.setAutoCancel(false)
    builder.setPriority(0)
    val notification = builder.build()

    // Any failure from notify is logged and swallowed, so the caller goes on without the
    // notification.
    Result.runCatching { nm.notify(TRY_OUT_NOTIFICATION, notification) }
        .onFailure { Log.w("DorraBex", "Could not show the try-out notification", it) }
}

/** Shows the try-out notification again when try-out mode is on and it is missing. */
fun ensureTryOutNotification(context: Context) {
    val storage = context.createDeviceProtectedStorageContext()
    if (storage.getSharedPreferences("dorrabex", Context.MODE_PRIVATE)
            .getString("try_out_kind", null) == null) return
    val nm = context.getSystemService(Context.NOTIFICATION_SERVICE)
        as android.app.NotificationManager
    // If the active notifications cannot be read, getOrDefault(true) counts the notification as
    // shown, so nothing is reposted in that case.
    val shown = Result.runCatching {
        nm.activeNotifications.any { it.id == TRY_OUT_NOTIFICATION }
    }.getOrDefault(true)
    if (!shown) showTryOutNotification(context)
}
