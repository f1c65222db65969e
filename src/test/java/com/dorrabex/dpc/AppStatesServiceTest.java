/*
 * Sends keyed app states to AppStatesService through its Messenger binder, posing as another app's
 * uid. It then checks the summary written to the "oem_feedback" preference and whether a one-off
 * sync was queued. send sets up the WorkManager through TestSetup, maps the calling uid to a
 * package name and delivers one Message holding the states. The expected summary puts error states
 * first, marked "problem", and only an error queues the unique "dorrabex-sync-now" work.
 */
package com.dorrabex.dpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;

import androidx.enterprise.feedback.KeyedAppStatesService;
import androidx.work.WorkManager;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowLooper;

/** Keyed app states sent by another app to AppStatesService. */
@RunWith(RobolectricTestRunner.class)
public class AppStatesServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Called with null after each test, pairing with the call with the app at the start of
        // send.
        TestSetup.workManager(null);
    }

    @Test
    public void statesAreSummarisedErrorsFirstAndAnErrorAsksForASync() throws Exception {
        // The information state is sent before the error, so finding the error on the first line
        // shows the service orders by severity, not by arrival.
        send(KeyedAppStatesService.WHAT_STATE, state(1, "version", "fine", null), state(2, "policy", "bad value", "x"));

        String feedback = app.createDeviceProtectedStorageContext().getSharedPreferences("dorrabex", Context.MODE_PRIVATE)
                .getString("oem_feedback", "");
        // One line per state; endsWith leaves room for whatever prefix the service writes before
        // each line.
        String[] lines = feedback.split("\n");
        assertEquals(2, lines.length);
        // "Chrome" comes from the package that send maps to the calling uid, not from the state.
        // The state's data is appended only when it is not null, as the second line shows.
        assertTrue(feedback, lines[0].endsWith(" Chrome problem: policy \u2014 bad value \u2014 x"));
        assertTrue(feedback, lines[1].endsWith(" Chrome: version \u2014 fine"));
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("dorrabex-sync-now").get().size());
    }

    @Test
    public void informationAloneAsksForNoSync() throws Exception {
        // A lone information state must leave the unique sync work unqueued.
        send(KeyedAppStatesService.WHAT_STATE, state(1, "version", "fine", null));
        assertTrue(WorkManager.getInstance(app).getWorkInfosForUniqueWork("dorrabex-sync-now").get().isEmpty());
    }

    private void send(int what, Bundle... states) throws Exception {
        TestSetup.workManager(app);
        // Uid 10123 gets a package name and is then set as the Binder calling uid, so the service
        // can tell which app sent the message.
        shadowOf(app.getPackageManager()).setNameForUid(10123, "com.android.chrome");
        ShadowBinder.setCallingUid(10123);
        Intent bind = new Intent("androidx.enterprise.feedback.action.APP_STATES").setClass(app, AppStatesService.class);
        // Wrapping the IBinder from onBind in a Messenger lets the test deliver a Message the way
        // a client app would.
        Messenger service = new Messenger(Robolectric.buildService(AppStatesService.class, bind).create().get().onBind(bind));
        Message message = Message.obtain(null, what);
        Bundle data = new Bundle();
        ArrayList<Bundle> list = new ArrayList<>(java.util.Arrays.asList(states));
        data.putParcelableArrayList(KeyedAppStatesService.EXTRA_STATES, list);
        message.setData(data);
        service.send(message);
        // The service handles messages on the main looper, so idling it processes this one before
        // the test reads the results.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Builds one state Bundle with the four keys the service reads. Severity 1 is information and
     * 2 is error, and data may be null.
     */
    private static Bundle state(int severity, String key, String message, String data) {
        Bundle b = new Bundle();
        b.putInt(KeyedAppStatesService.STATE_SEVERITY, severity);
        b.putString(KeyedAppStatesService.STATE_KEY, key);
        b.putString(KeyedAppStatesService.STATE_MESSAGE, message);
        b.putString(KeyedAppStatesService.STATE_DATA, data);
        return b;
    }
}
