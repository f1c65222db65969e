/*
 * Sends the setup wizard's intents to ProvisioningModeActivity and reads the result the activity
 * finishes with. ask creates the activity and requires it to be finishing after onCreate, so every
 * answer must be given during creation. The first test checks the fully-managed reply, the echoed
 * admin extras, and the saved server URL and token. The second checks which of the offered modes
 * is picked, the compliance action and an unknown action.
 */
package com.dorrabex.dpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PersistableBundle;

import com.dorrabex.standin.ManagementServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The setup wizard's questions to ProvisioningModeActivity. */
@RunWith(RobolectricTestRunner.class)
public class ProvisioningModeActivityTest {

    @Test
    public void provisioningModeIsFullyManagedAndTheAdminExtrasAreSaved() throws Exception {
        // The server is needed here only for a real base URL; try-with-resources closes it.
        try (ManagementServer server = new ManagementServer()) {
            PersistableBundle extras = new PersistableBundle();
            // The extra trailing slashes check that the saved URL drops them: base + "//" is
            // stored as base.
            extras.putString("server_url", server.baseUrl() + "//");
            extras.putString("enrollment_token", "CODE1");
            ShadowActivity answer = ask(new Intent(DevicePolicyManager.ACTION_GET_PROVISIONING_MODE)
                    .putExtra(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE, extras));

            assertEquals(Activity.RESULT_OK, answer.getResultCode());
            Intent reply = answer.getResultIntent();
            assertEquals(DevicePolicyManager.PROVISIONING_MODE_FULLY_MANAGED_DEVICE,
                    reply.getIntExtra(DevicePolicyManager.EXTRA_PROVISIONING_MODE, -1));
            // The admin extras come back in the reply with the token intact, and the token is also
            // kept as pending_token.
            assertEquals("CODE1", ((PersistableBundle) reply.getParcelableExtra(
                    DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE)).getString("enrollment_token"));
            SharedPreferences prefs = RuntimeEnvironment.getApplication().createDeviceProtectedStorageContext()
                    .getSharedPreferences("dorrabex", Context.MODE_PRIVATE);
            assertEquals(server.baseUrl(), prefs.getString("server_url", null));
            assertEquals("CODE1", prefs.getString("pending_token", null));
        }
    }

    @Test
    public void otherOfferedModesComplianceAndUnknownActions() {
        // Only the two managed-profile modes are offered; the reply picks the first of them and
        // carries no admin extras.
        ArrayList<Integer> offered = new ArrayList<>(List.of(DevicePolicyManager.PROVISIONING_MODE_MANAGED_PROFILE,
                DevicePolicyManager.PROVISIONING_MODE_MANAGED_PROFILE_ON_PERSONAL_DEVICE));
        ShadowActivity answer = ask(new Intent(DevicePolicyManager.ACTION_GET_PROVISIONING_MODE)
                .putIntegerArrayListExtra(DevicePolicyManager.EXTRA_PROVISIONING_ALLOWED_PROVISIONING_MODES, offered));
        assertEquals(DevicePolicyManager.PROVISIONING_MODE_MANAGED_PROFILE,
                answer.getResultIntent().getIntExtra(DevicePolicyManager.EXTRA_PROVISIONING_MODE, -1));
        assertNull(answer.getResultIntent().getExtras().get(DevicePolicyManager.EXTRA_PROVISIONING_ADMIN_EXTRAS_BUNDLE));

        // The compliance action is accepted with RESULT_OK, and any other action is cancelled.
        assertEquals(Activity.RESULT_OK, ask(new Intent(DevicePolicyManager.ACTION_ADMIN_POLICY_COMPLIANCE)).getResultCode());
        assertEquals(Activity.RESULT_CANCELED, ask(new Intent("something.else")).getResultCode());
    }

    private static ShadowActivity ask(Intent intent) {
        intent.setClass(RuntimeEnvironment.getApplication(), ProvisioningModeActivity.class);
        // create() alone is enough, since the result is set and finish called during onCreate;
        // later lifecycle steps never run.
        Activity activity = Robolectric.buildActivity(ProvisioningModeActivity.class, intent).create().get();
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(true, activity.isFinishing());
        return shadow;
    }
}
