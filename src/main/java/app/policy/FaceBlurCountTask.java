/*
 * Adds a count of newly blurred boxes to AppPrefs, built from the service's application context;
 * TrackedBoxUpdater runs it on its own thread, so the preference write stays off the caller's
 * thread.
 */
package app.policy;

import android.content.Context;

import com.dorrabex.dpc.ScreenFilterService;

public final class FaceBlurCountTask implements Runnable {
    public final ScreenFilterService service;
    public final int count;

    public FaceBlurCountTask(ScreenFilterService screenFilterService, int count) {
        this.service = screenFilterService;
        this.count = count;
    }

    @Override
    public final void run() {
        Context context = this.service;
        Context applicationContext = context.getApplicationContext();
        new AppPrefs(applicationContext).addFaceBlurs(this.count);
    }
}
