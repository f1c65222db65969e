/*
 * The pairing notification (id 4711, channel dorrabex-pairing): it takes the six-digit code from
 * Wireless debugging as a reply, so the code box in Settings can stay open, and hands it to
 * PairingCodeReceiver. A message, such as why the last attempt failed, is shown above the reply.
 */
package app.work.impl;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.RemoteInput;

import com.dorrabex.dpc.PairingCodeReceiver;
import com.dorrabex.dpc.TakeControlActivity;

/**
 * A holder for one static method. The private constructor keeps it from being instantiated.
 */
public final class PairingNotice {
    /**
     * RemoteInput stores the typed reply under this key. Whoever reads the reply from the
     * broadcast intent must use the same key.
     */
    public static final String KEY_CODE = "pairing_code";

    private PairingNotice() {
    }

    public static void post(Context context, String message) {
        // Notification channels exist only from API 26. Creating an existing channel again keeps
        // it, so this can run on every post.
        if (Build.VERSION.SDK_INT >= 26) {
            context.getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel("dorrabex-pairing", "Pairing", NotificationManager.IMPORTANCE_HIGH));
        }
        // With no message, the notice only asks for the code. A caller passes a message to
        // explain, for example, a failed attempt.
        String text = message != null ? message
                : "Type the six-digit code from the Wireless debugging box here, while that box stays open.";
        RemoteInput remoteInput = new RemoteInput.Builder(KEY_CODE).setLabel("Six-digit code").build();
        // The reply intent must be mutable so the system can add the typed text to it. Its target
        // is set by class and package. Request code 1 with FLAG_UPDATE_CURRENT reuses one
        // PendingIntent across posts.
        PendingIntent reply = PendingIntent.getBroadcast(context, 1,
                new Intent(context, PairingCodeReceiver.class).setPackage(context.getPackageName()),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        // The inline reply field comes from attaching the RemoteInput to this action.
        NotificationCompat.Action action = new NotificationCompat.Action.Builder(
                android.R.drawable.ic_lock_lock, "Enter code", reply).addRemoteInput(remoteInput).build();
        // BigTextStyle shows the whole message when the notice is expanded. setOnlyAlertOnce keeps
        // a re-post under the same id from sounding again. Tapping the body opens
        // TakeControlActivity in a new task, through an immutable intent with request code 2.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "dorrabex-pairing")
                .setSmallIcon(android.R.drawable.ic_lock_lock)
                .setContentTitle("Pairing code")
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setOnlyAlertOnce(true)
                .addAction(action)
                .setContentIntent(PendingIntent.getActivity(context, 2,
                        new Intent(context, TakeControlActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        // When the app may not post notifications, a SecurityException can be thrown here. It is
        // logged and nothing is shown.
        try {
            // The fixed id makes each post replace the previous pairing notice instead of adding
            // another one.
            NotificationManagerCompat.from(context).notify(4711, builder.build());
        } catch (SecurityException e) {
            Log.w("DorraBex", "Could not post the pairing notification", e);
        }
    }
}
