/*
 * Stand-in for androidx.enterprise.feedback.KeyedAppStatesService from
 * androidx.enterprise:enterprise-feedback, which is not served here. A bound app sends a Message
 * whose data holds a list of state bundles (keys below); the sender's package comes from its uid,
 * and what == WHAT_IMMEDIATE_STATE asks for an immediate sync. Each batch reaches onReceive.
 */
package androidx.enterprise.feedback;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class KeyedAppStatesService extends Service {
    public static final int WHAT_STATE = 1;
    public static final int WHAT_IMMEDIATE_STATE = 2;
    public static final String EXTRA_STATES = "androidx.enterprise.feedback.APP_STATES";
    public static final String STATE_KEY = "androidx.enterprise.feedback.APP_STATE_KEY";
    public static final String STATE_SEVERITY = "androidx.enterprise.feedback.APP_STATE_SEVERITY";
    public static final String STATE_MESSAGE = "androidx.enterprise.feedback.APP_STATE_MESSAGE";
    public static final String STATE_DATA = "androidx.enterprise.feedback.APP_STATE_DATA";

    public abstract void onReceive(Collection<ReceivedKeyedAppState> states, boolean requestSync);

    @Override
    public IBinder onBind(Intent intent) {
        return new Messenger(new Handler(Looper.getMainLooper(), this::handle)).getBinder();
    }

    private boolean handle(Message msg) {
        if (msg.what != WHAT_STATE && msg.what != WHAT_IMMEDIATE_STATE) return false;
        ArrayList<Bundle> bundles = msg.getData().getParcelableArrayList(EXTRA_STATES);
        String sender = getPackageManager().getNameForUid(msg.sendingUid);
        long now = System.currentTimeMillis();
        List<ReceivedKeyedAppState> states = new ArrayList<>();
        if (bundles != null) {
            for (Bundle b : bundles) {
                states.add(new ReceivedKeyedAppState(sender, now, b.getInt(STATE_SEVERITY, 1),
                        b.getString(STATE_KEY), b.getString(STATE_MESSAGE), b.getString(STATE_DATA)));
            }
        }
        onReceive(states, msg.what == WHAT_IMMEDIATE_STATE);
        return true;
    }
}
