/*
 * Watches for an internet-capable network and, each time one becomes available, reads the
 * transactions still awaiting classification from the local database and posts a high-priority
 * notification that lists up to three of them. init registers one callback, and its onAvailable
 * calls checkAndPromptPendingTransactions. That method does its database work on an IO coroutine
 * and passes the formatted lines to showPendingApprovalNotification. The shared lastNotifiedCount
 * stops a repeat notification when the pending count has not changed since the last one.
 */
package com.belnelor.moneymanager.network

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.util.Log
import androidx.core.app.NotificationCompat
import com.belnelor.moneymanager.MainActivity
import com.belnelor.moneymanager.R
import com.belnelor.moneymanager.data.local.AppDatabase
import com.belnelor.moneymanager.domain.FinancialEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object NetworkConnectivityMonitor {
    private const val TAG = "NetworkMonitor"
    private const val CHANNEL_ID = "zm_pending_approvals"
    private const val NOTIFICATION_ID = 918237

    /**
     * SupervisorJob keeps one failed check from cancelling the scope, so later network callbacks
     * can still launch new checks.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var isInitialized = false
    /**
     * Pending count behind the most recent notification; it starts at 0, so the first non-empty
     * result always notifies.
     */
    private var lastNotifiedCount = 0

    fun init(context: Context) {
        // The flag is set before the service lookup, so repeated calls return here and never
        // register a second callback.
        if (isInitialized) return
        isInitialized = true

        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return

        val networkRequest = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()

        try {
            connectivityManager.registerNetworkCallback(
                networkRequest,
                object : ConnectivityManager.NetworkCallback() {
                    override fun onAvailable(network: Network) {
                        Log.i(TAG, "Network connection restored. Checking pending transactions...")
                        // The application context is used because the callback and the launched
                        // coroutine keep hold of the context long after init returns.
                        checkAndPromptPendingTransactions(context.applicationContext)
                    }

                    override fun onLost(network: Network) {
                        Log.i(TAG, "Network disconnected.")
                    }
                }
            )
        } catch (e: Exception) {
            Log.e(TAG, "Failed to register network callback", e)
        }
    }

    fun checkAndPromptPendingTransactions(context: Context) {
        scope.launch {
            try {
                val db = AppDatabase.getDatabase(context)
                val pendingTransactions = run {
                    // Pending items are read straight from the database as "payee: amount" lines
                    val readableDb = db.openHelper.readableDatabase
                    // Rows come newest first by dateMillis, so the first three entries shown
                    // in the notification are the most recent pending ones.
                    val cursor = readableDb.query("SELECT * FROM transactions WHERE detectionStatus = 'PENDING_CLASSIFICATION' ORDER BY dateMillis DESC")
                    
                    val pendingItems = mutableListOf<String>()
                    while (cursor.moveToNext()) {
                        val amountPaise = cursor.getLong(cursor.getColumnIndexOrThrow("amountPaise"))
                        // A null merchantOrPayee column falls back to "Transaction", so such a
                        // row yields a line like "Transaction: " followed by the amount
                        // formatted by FinancialEngine.formatRupees.
                        val merchant = cursor.getString(cursor.getColumnIndexOrThrow("merchantOrPayee")) ?: "Transaction"
                        pendingItems.add("$merchant: ${FinancialEngine.formatRupees(amountPaise)}")
                    }
                    cursor.close()
                    pendingItems
                }

                // Going from 3 pending to 3 again stays silent, while 3 to 4 or 4 to 2 posts
                // again. An empty result leaves lastNotifiedCount unchanged, so after 3 items are
                // cleared, a later return to exactly 3 pending also stays silent.
                if (pendingTransactions.isNotEmpty() && pendingTransactions.size != lastNotifiedCount) {
                    lastNotifiedCount = pendingTransactions.size
                    showPendingApprovalNotification(context, pendingTransactions)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error checking pending transactions on network available", e)
            }
        }
    }

    private fun showPendingApprovalNotification(context: Context, pendingItems: List<String>) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val channel = NotificationChannel(
            CHANNEL_ID,
            "Pending Transaction Approvals",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Reminders to approve transactions recorded while offline"
            enableVibration(true)
        }
        // Creating a channel whose ID already exists does not duplicate it on Android, so
        // registering it on every post is harmless.
        notificationManager.createNotificationChannel(channel)

        val launchIntent = Intent(context, MainActivity::class.java).apply {
            // NEW_TASK is required to start an activity from a non-activity context. CLEAR_TASK
            // makes MainActivity start fresh in a new task, where it receives the navigation
            // extra.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            putExtra("EXTRA_NAVIGATE_TO", "pending_classification")
        }

        // NOTIFICATION_ID also serves as the request code, so with FLAG_UPDATE_CURRENT each post
        // reuses one PendingIntent and refreshes its extras. FLAG_IMMUTABLE stops the receiving
        // side from altering the intent.
        val pendingIntent = PendingIntent.getActivity(
            context,
            NOTIFICATION_ID,
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val count = pendingItems.size
        // With five pending lines, only the first three (the newest) are joined with bullets,
        // while count still reports 5 in the title.
        val top3Summary = pendingItems.take(3).joinToString(" • ")

        val notification: Notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_belnelor_logo)
            .setContentTitle("🔔 $count Pending Transactions Require Approval")
            .setContentText("Recent: $top3Summary — Tap to review & approve")
            .setStyle(NotificationCompat.BigTextStyle()
                .bigText("Recent transactions waiting for your approval:\n• ${pendingItems.take(3).joinToString("\n• ")}"))
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .build()

        // The fixed ID means each post replaces the earlier notification instead of stacking a new
        // one, and setAutoCancel removes it when tapped.
        notificationManager.notify(NOTIFICATION_ID, notification)
    }
}
