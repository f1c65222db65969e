/*
 * The app's device admin component, named by every DevicePolicyManager call. When setup makes the
 * app device owner, it registers with the server address and enrolment code that
 * ProvisioningModeActivity saved.
 */
package com.dorrabex.dpc

import android.app.admin.DeviceAdminReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import app.policy.AppPrefs
import app.policy.DevicePolicyApplier
import kotlin.concurrent.thread

class FamilyDeviceAdminReceiver : DeviceAdminReceiver() {
    override fun onProfileProvisioningComplete(context: Context, intent: Intent) {
        val prefs = AppPrefs(context)
        val url = prefs.prefs.getString("server_url", null)
        val token = prefs.prefs.getString("pending_token", null)
        if (url.isNullOrBlank() || token.isNullOrBlank() || prefs.hasDeviceCredentials()) return
        val pending = goAsync()
        thread(name = "dorrabex-provisioned-enrol") {
            try {
                DevicePolicyApplier(context).register(url, token)
            } catch (e: Exception) {
                Log.w("DorraBex", "Could not register after setup", e)
                prefs.setLastError(e.message)
            } finally {
                pending.finish()
            }
        }
    }
}
