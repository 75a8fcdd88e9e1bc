/*
 * Keeps one observable announcement in step with a Firestore config document, puts it in the
 * system tray the first time each id arrives, and lets the user dismiss it or publish a new one.
 * init must run first, because it stores the application context and the preferences that the
 * snapshot listener reads before it starts that listener. Each snapshot either replaces
 * activeBroadcast or clears it. Dismissal and notification state persist in preferences as the
 * last seen ids. publishBroadcast shows a broadcast locally at once and hands the cloud write to
 * FirestoreSyncManager.
 */
package com.belnelor.moneymanager.broadcast

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.util.Log

import androidx.core.app.NotificationCompat

import com.google.firebase.firestore.FirebaseFirestore
import com.belnelor.moneymanager.MainActivity
import com.belnelor.moneymanager.R
import com.belnelor.moneymanager.network.BroadcastResponse
import com.belnelor.moneymanager.sync.FirestoreSyncManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object BroadcastManager {
    private const val TAG = "BroadcastManager"
    private const val PREFS_NAME = "zm_broadcast_prefs"
    private const val KEY_DISMISSED_ID = "last_dismissed_broadcast_id"
    private const val KEY_LAST_NOTIFIED_ID = "last_notified_broadcast_id"

    /**
     * Holds the broadcast currently shown, or null; collectors observe it only through the
     * read-only activeBroadcast view.
     */
    private val _activeBroadcast = MutableStateFlow<BroadcastResponse?>(null)
    val activeBroadcast: StateFlow<BroadcastResponse?> = _activeBroadcast.asStateFlow()

    /**
     * Both stay null until init runs, and every use goes through ?., so earlier calls skip
     * preference reads and writes and never post a notification.
     */
    private var prefs: SharedPreferences? = null
    private var appContext: Context? = null

    fun init(context: Context) {
        appContext = context.applicationContext
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        startCloudBroadcastListener()
    }

    private fun startCloudBroadcastListener() {
        try {
            val db = FirebaseFirestore.getInstance()
            db.collection("app_config").document("mm_broadcast_notification")
                .addSnapshotListener { snapshot, error ->
                    if (error != null) {
                        Log.e(TAG, "Broadcast listener error: ${error.message}")
                        return@addSnapshotListener
                    }
                    if (snapshot != null && snapshot.exists()) {
                        // A missing "active" field counts as active, so only an explicit false
                        // hides the broadcast.
                        val active = snapshot.getBoolean("active") ?: true
                        val id = snapshot.getString("id") ?: ""
                        val title = snapshot.getString("title") ?: ""
                        val message = snapshot.getString("message") ?: ""
                        val updateUrl = snapshot.getString("updateUrl")
                        val targetVersion = snapshot.getString("targetVersion")

                        // Only the most recently dismissed id is stored, so dismissing B makes A
                        // eligible again if the document later switches back to A.
                        val dismissedId = prefs?.getString(KEY_DISMISSED_ID, null)

                        // Needs a non-blank id and title and an id other than the dismissed one;
                        // for example, id "x" with title "" falls to the else branch.
                        if (active && id.isNotBlank() && dismissedId != id && title.isNotBlank()) {
                            val bc = BroadcastResponse(
                                id = id,
                                title = title,
                                message = message,
                                min_version = targetVersion,
                                action_url = updateUrl,
                                notification_timestamp = "Now"
                            )
                            _activeBroadcast.value = bc

                            // Trigger system tray notification if this is a newly delivered ID
                            val lastNotified = prefs?.getString(KEY_LAST_NOTIFIED_ID, null)
                            // The id is saved before notifying, so each id notifies at most once
                            // across snapshots and restarts, while activeBroadcast is still
                            // refreshed on every snapshot.
                            if (lastNotified != id) {
                                prefs?.edit()?.putString(KEY_LAST_NOTIFIED_ID, id)?.apply()
                                appContext?.let { showBroadcastNotification(it, bc) }
                            }
                        } else {
                            // Clear the active broadcast if it is no longer active or was dismissed
                            if (!active || dismissedId == id) {
                                // Clears only when the held broadcast has this same id, so a
                                // locally published broadcast with a different id stays visible.
                                if (_activeBroadcast.value?.id == id) {
                                    _activeBroadcast.value = null
                                }
                            }
                        }
                    } else if (snapshot != null) {
                        // A deleted document withdraws the broadcast it held.
                        _activeBroadcast.value = null
                    }
                }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start cloud broadcast listener: ${e.message}")
        }
    }

    private fun showBroadcastNotification(context: Context, bc: BroadcastResponse) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channelId = "zm_app_updates"
        val channel = NotificationChannel(
            channelId,
            "App Updates & Announcements",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "System notifications for app updates and news"
        }
        // Creating a channel that already exists leaves it unchanged, so doing this before every
        // notification is harmless.
        notificationManager.createNotificationChannel(channel)

        // With no action URL, a tap reopens MainActivity in a fresh task; otherwise the URL is
        // opened with ACTION_VIEW.
        val intent = if (bc.action_url.isNullOrBlank()) {
            Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            }
        } else {
            Intent(Intent.ACTION_VIEW, Uri.parse(bc.action_url)).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
        }

        // The id's hash code is both the request code and the notification id, so a repeat of the
        // same id replaces the earlier notification and its intent instead of stacking.
        val pendingIntent = PendingIntent.getActivity(
            context,
            bc.id.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_belnelor_logo)
            .setContentTitle("🚀 ${bc.title}")
            .setContentText(bc.message)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()

        notificationManager.notify(bc.id.hashCode(), notification)
    }

    fun dismissBroadcast(broadcastId: String) {
        // Persisting the id makes the listener's dismissed check skip this broadcast on later
        // snapshots and after restarts.
        prefs?.edit()?.putString(KEY_DISMISSED_ID, broadcastId)?.apply()
        _activeBroadcast.value = null
    }

    // Publishes a new broadcast locally and to Firestore
    fun publishBroadcast(
        title: String, 
        message: String, 
        updateUrl: String?, 
        version: String?, 
        isUpdate: Boolean = false,
        isForceUpdate: Boolean = false,
        onSuccess: () -> Unit = {}
    ) {
        // Show the broadcast locally right away
        val bc = BroadcastResponse(
            id = "bc_${System.currentTimeMillis()}",
            title = title,
            message = message,
            min_version = version,
            action_url = updateUrl,
            notification_timestamp = "Just Now"
        )
        // Set before the cloud write so the UI updates at once, whether or not that write
        // succeeds.
        _activeBroadcast.value = bc

        // A null version is sent as a fixed fallback string, and onSuccess is passed through
        // unchanged.
        FirestoreSyncManager.publishBroadcastToCloud(
            title,
            message,
            updateUrl,
            version ?: "1.1",
            isUpdate,
            isForceUpdate,
            onSuccess
        )
    }

    /**
     * Forwards with isUpdate and isForceUpdate false and no success callback; actionUrl is passed
     * into the updateUrl slot.
     */
    fun setManualBroadcast(title: String, message: String, version: String?, actionUrl: String?) {
        publishBroadcast(title, message, actionUrl, version)
    }

    // Currently does nothing
    fun checkForUpdates(scope: CoroutineScope) {
    }
}
