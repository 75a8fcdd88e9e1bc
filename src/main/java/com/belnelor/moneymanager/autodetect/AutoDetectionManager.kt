/*
 * Permission checks for auto-detection and the on/off switch. Detection is on until the user turns
 * it off. Turning it off stops both paths: the notification listener reads isDetectionEnabled, and
 * the SMS receiver, which reads no flag, is disabled as a component. The choice is kept in prefs
 * and put back by restoreDetectionState when the app starts.
 */
package com.belnelor.moneymanager.autodetect

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

object AutoDetectionManager {
    private const val PREFS_NAME = "zm_auto_detection_prefs"
    private const val KEY_DETECTION_ACTIVE = "detection_active"

    /** Puts back the stored choice; called when the app starts. */
    fun restoreDetectionState(context: Context) = setDetectionActive(context, isDetectionActive(context))

    fun isDetectionActive(context: Context): Boolean =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_DETECTION_ACTIVE, true)

    fun setDetectionActive(context: Context, active: Boolean) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_DETECTION_ACTIVE, active).apply()
        TransactionNotificationListenerService.isDetectionEnabled = active
        context.packageManager.setComponentEnabledSetting(
            ComponentName(context, SmsTransactionReceiver::class.java),
            if (active) PackageManager.COMPONENT_ENABLED_STATE_ENABLED else PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            PackageManager.DONT_KILL_APP
        )
    }

    fun isSmsPermissionGranted(context: Context): Boolean =
        isGranted(context, Manifest.permission.READ_SMS) && isGranted(context, Manifest.permission.RECEIVE_SMS)

    fun isNotificationListenerGranted(context: Context): Boolean =
        NotificationManagerCompat.getEnabledListenerPackages(context).contains(context.packageName)

    fun isPostNotificationGranted(context: Context): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) isGranted(context, Manifest.permission.POST_NOTIFICATIONS)
        else NotificationManagerCompat.from(context).areNotificationsEnabled()

    fun isBatteryOptimizationIgnored(context: Context): Boolean =
        (context.getSystemService(Context.POWER_SERVICE) as PowerManager).isIgnoringBatteryOptimizations(context.packageName)

    /** Battery optimisation is not required: detection works without the exemption, only later. */
    fun isAutoDetectionFullyReady(context: Context): Boolean =
        isSmsPermissionGranted(context) && isNotificationListenerGranted(context) && isPostNotificationGranted(context)

    /** Asks the system to exempt the app; where that screen is missing, opens the exemption list. */
    fun requestIgnoreBatteryOptimization(context: Context) {
        try {
            context.startActivity(
                Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${context.packageName}"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (e: Exception) {
            context.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    private fun isGranted(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
}
