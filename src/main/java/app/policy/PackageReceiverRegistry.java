/*
 * Registers one shared PackageAddedReceiver for package added and replaced broadcasts on the
 * application context, at most once per process. It uses double-checked locking on a volatile
 * flag.
 */
package app.policy;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

public final class PackageReceiverRegistry {
    /**
     * Volatile so that the unsynchronized first check sees a true value written inside the lock by
     * another thread.
     */
    public static volatile boolean registered;
    public static final PackageReceiverRegistry INSTANCE = new PackageReceiverRegistry();
    public static final PackageAddedReceiver receiver = new PackageAddedReceiver();

    public final void register(ContextWrapper contextWrapper) {
        if (registered) return;
        synchronized (this) {
            if (registered) return;
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.intent.action.PACKAGE_ADDED");
            filter.addAction("android.intent.action.PACKAGE_REPLACED");
            filter.addDataScheme("package");

            // The application context keeps the registration tied to the process rather than to
            // whichever component called register.
            Context context = contextWrapper.getApplicationContext();
            try {
                // API 33 and above use the overload that takes flags, while older releases use the
                // two-argument form.
                if (Build.VERSION.SDK_INT >= 33) {
                    context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    context.registerReceiver(receiver, filter);
                }
                // Set only after registration succeeds, so a failed attempt is tried again on the
                // next call.
                registered = true;
            } catch (Exception e) {
                Log.w("DorraBex", "Could not listen for new apps", e);
            }
        }
    }
}
