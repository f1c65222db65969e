/*
 * Decides from device-protected preferences and device-owner status whether the foreground
 * protection service should run, then starts or stops it. It also builds the ongoing low-priority
 * notification the service shows. updateProtectionService is the entry point; before starting the
 * service it grants the notification permission through the admin component, so the foreground
 * notification can appear on API 33 and later.
 */
package app.policy

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import com.dorrabex.dpc.FamilyDeviceAdminReceiver
import com.dorrabex.dpc.ProtectionService
import com.dorrabex.dpc.StatusActivity

object ProtectionManager{
fun grantNotificationPermission(context:Context){
// The runtime notification permission exists only from API 33.
if(Build.VERSION.SDK_INT<Build.VERSION_CODES.TIRAMISU)return
try{
val policy=context.getSystemService(Context.DEVICE_POLICY_SERVICE)
as DevicePolicyManager
policy.setPermissionGrantState(ComponentName(context,
FamilyDeviceAdminReceiver::class.java),context.packageName,
Manifest.permission.POST_NOTIFICATIONS,
DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED)
}catch(e:Exception){
// Failures are logged and swallowed, and the service is still started.
Log.w("DorraBex","Could not allow notifications",e)
}
}

@JvmStatic fun isProtectionEnabled(context:Context):Boolean{
// Device-protected storage can be read before the first unlock after boot.
val storage=context.createDeviceProtectedStorageContext()
val preferences=storage.getSharedPreferences("dorrabex",Context.MODE_PRIVATE)
// Every condition must hold, and a missing key counts as disabled.
return preferences.getString("edition",null)=="adult"&&
preferences.getString("device_id",null)!=null&&
preferences.getString("device_secret",null)!=null&&
!preferences.getBoolean("adult_released",false)&&
preferences.getInt("adult_level",0)>=1&&
DevicePolicyApplier(context).isDeviceOwner()
}

@JvmStatic fun updateProtectionService(context:Context){
// Uses the application context so the service is started and stopped from the same context.
val application=context.applicationContext
val intent=Intent(application,ProtectionService::class.java)
try{
if(isProtectionEnabled(application)){
grantNotificationPermission(application)
application.startForegroundService(intent)
}else application.stopService(intent)
}catch(e:Exception){
// Any exception while starting or stopping is logged and not rethrown.
Log.w("DorraBex","Could not start or stop the protection service",e)
}
}

fun buildNotification(service:ProtectionService):Notification{
val manager=service.getSystemService(Context.NOTIFICATION_SERVICE)
as NotificationManager
// Creating a channel with an existing id does not duplicate it, so this runs on every build.
manager.createNotificationChannel(NotificationChannel("protection","Protection",
NotificationManager.IMPORTANCE_LOW).apply{
description="Shown while SightLock checks each new app as it is installed."
setShowBadge(false)
})
// Request code 0 with FLAG_UPDATE_CURRENT reuses and updates a single PendingIntent across calls.
val intent=PendingIntent.getActivity(service,0,Intent(service,StatusActivity::class.java),
PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
return NotificationCompat.Builder(service,"protection").apply{
setSmallIcon(android.R.drawable.ic_lock_idle_lock)
setContentTitle("SightLock is protecting this phone")
setContentText("New apps are checked as soon as they are installed.")
setContentIntent(intent)
setOngoing(true)
setPriority(NotificationCompat.PRIORITY_LOW)
setCategory(NotificationCompat.CATEGORY_SERVICE)
}.build()
}
}
