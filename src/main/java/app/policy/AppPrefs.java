/*
 * Wraps one device-protected SharedPreferences file with typed getters and setters. The keys cover
 * credentials, edition and release flags, errors, sync and per-day counters. The daily counters
 * share a pattern: each stores a day key next to its counts, and a reader returns 0 whenever the
 * stored day is not today. A new day therefore restarts the count without any reset call. Every
 * write goes through apply(), so a write is visible in memory at once and reaches disk later.
 */
package app.policy;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class AppPrefs {
    /**
     * Device-protected storage can be read before the user first unlocks the device.
     */
    public final SharedPreferences prefs;

    public AppPrefs(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        SharedPreferences sharedPreferences = context.createDeviceProtectedStorageContext().getSharedPreferences("dorrabex", 0);
        Intrinsics.checkNotNullExpressionValue(sharedPreferences, "getSharedPreferences(...)");
        this.prefs = sharedPreferences;
    }

    /**
     * Locale.ROOT and a fixed yyyy-MM-dd pattern keep the day key the same across locales. The
     * current date is taken from the device's default time zone.
     */
    public static String today() {
        String format = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date());
        Intrinsics.checkNotNullExpressionValue(format, "format(...)");
        return format;
    }

    /**
     * A zero or negative count is ignored. Otherwise the day key is set to today and today's count
     * is raised. If 7 blurs were stored under an older day, adding 3 stores 3, not 10.
     */
    public final void addFaceBlurs(int count) {
        if (count <= 0) {
            return;
        }
        this.prefs.edit().putString("face_blur_day", today()).putInt("face_blurs", faceBlurCountToday() + count).apply();
    }

    public final void recordScreenFilterCheck(boolean slow) {
        // The checks counter always goes up by 1, and the slow counter only when slow is true. Both
        // share one day key, so they restart together on a new day.
        int screenFilterChecksToday = screenFilterChecksToday() + 1;
        int screenFilterSlowToday = screenFilterSlowToday() + (slow ? 1 : 0);
        this.prefs.edit().putString("screen_filter_check_day", today()).putInt("screen_filter_checks", screenFilterChecksToday).putInt("screen_filter_slow", screenFilterSlowToday).apply();
    }

    public final void clearDeviceCredentials() {
        // Removes the credentials and stored adult state, and sets orphaned to false, all in a
        // single apply.
        this.prefs.edit().remove("device_id").remove("device_secret").remove("adult_state").remove("adult_state_at").putBoolean("orphaned", false).apply();
    }

    public final void clearPendingWeaker() {
        this.prefs.edit().remove("pending_weaker_json").remove("pending_weaker_due").apply();
    }

    public final int faceBlurCountToday() {
        SharedPreferences sharedPreferences = this.prefs;
        // A missing or older day key gives 0, even when a count is still stored.
        if (Intrinsics.areEqual(sharedPreferences.getString("face_blur_day", null), today())) {
            return sharedPreferences.getInt("face_blurs", 0);
        }
        return 0;
    }

    public final boolean isAdultReleased() {
        return this.prefs.getBoolean("adult_released", false);
    }

    public final boolean isOrphaned() {
        return this.prefs.getBoolean("orphaned", false);
    }

    public final boolean isAdultEdition() {
        // True only when edition is exactly "adult"; a missing key gives false.
        return Intrinsics.areEqual(this.prefs.getString("edition", null), "adult");
    }

    public final boolean hasDeviceCredentials() {
        SharedPreferences sharedPreferences = this.prefs;
        // Both the id and the secret must be present; one alone is not enough.
        return sharedPreferences.getString("device_id", null) != null && sharedPreferences.getString("device_secret", null) != null;
    }

    public final int screenFilterChecksToday() {
        SharedPreferences sharedPreferences = this.prefs;
        if (Intrinsics.areEqual(sharedPreferences.getString("screen_filter_check_day", null), today())) {
            return sharedPreferences.getInt("screen_filter_checks", 0);
        }
        return 0;
    }

    public final int screenFilterSlowToday() {
        SharedPreferences sharedPreferences = this.prefs;
        if (Intrinsics.areEqual(sharedPreferences.getString("screen_filter_check_day", null), today())) {
            return sharedPreferences.getInt("screen_filter_slow", 0);
        }
        return 0;
    }

    public final void setAdbPaired(boolean paired) {
        this.prefs.edit().putBoolean("adb_paired", paired).apply();
    }

    public final void setAppliedVersion(int version) {
        this.prefs.edit().putInt("applied_version", version).apply();
    }

    public final void setLastError(String error) {
        SharedPreferences.Editor edit = this.prefs.edit();
        // A null error removes the message and its timestamp together. Otherwise both are stored,
        // the timestamp being the current wall-clock time in milliseconds.
        if (error == null) {
            edit.remove("last_error").remove("last_error_at");
        } else {
            edit.putString("last_error", error).putLong("last_error_at", System.currentTimeMillis());
        }
        edit.apply();
    }

    public final void setLastSync(long time) {
        this.prefs.edit().putLong("last_sync", time).apply();
    }

    public final void setSelfUpdateMessage(String message) {
        this.prefs.edit().putString("self_update_message", message).apply();
    }

    public final void setServerUrl(String url) {
        this.prefs.edit().putString("server_url", url).apply();
    }

    public final void setSignupPending(String pending) {
        SharedPreferences.Editor edit = this.prefs.edit();
        // A null value removes the key instead of storing null.
        if (pending == null) {
            edit.remove("signup_pending");
        } else {
            edit.putString("signup_pending", pending);
        }
        edit.apply();
    }
}
