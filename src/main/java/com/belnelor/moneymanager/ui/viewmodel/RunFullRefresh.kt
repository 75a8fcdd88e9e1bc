/*
 * Refreshes app state in a fixed order: it syncs recent bank SMS, starts an update check in the
 * view model's scope, reattaches the cloud user listener and downgrades an expired plan. All steps
 * share one try block, so an exception skips the remaining steps and is only logged, while
 * onComplete always runs.
 */
package com.belnelor.moneymanager.ui.viewmodel

import android.content.Context
import android.util.Log
import androidx.lifecycle.viewModelScope
import com.belnelor.moneymanager.auth.AuthManager
import com.belnelor.moneymanager.autodetect.SmsSyncHelper
import com.belnelor.moneymanager.broadcast.BroadcastManager

internal suspend fun runFullRefresh(
    context: Context,
    model: MainViewModel,
    onComplete: () -> Unit
) {
    try {
        // Sync recent bank SMS
        SmsSyncHelper.syncRecentBankSms(context, 720, true)
        
        // Check for updates
        BroadcastManager.checkForUpdates(model.viewModelScope)

        // Re-attach the cloud user listener
        val authEmail = AuthManager.authState.value.email
        val userId = AuthManager.authState.value.userId
        // A null or blank id means there is no signed-in user, so the listener is not reattached.
        if (!userId.isNullOrBlank()) {
            AuthManager.attachCloudUserListener(userId, authEmail)
        }

        // Downgrade expired subscriptions, except for the super admin
        val currentExpiry = AuthManager.authState.value.expiryDate
        // A null or non-positive expiry counts as no expiry, so only a positive timestamp already
        // in the past leads to a downgrade.
        if (currentExpiry != null && currentExpiry > 0L && System.currentTimeMillis() > currentExpiry) {
            val isSuper = authEmail?.equals("superadmin@mail.example", ignoreCase = true) == true
            if (!isSuper) {
                AuthManager.setSubscriptionPlan("Free Starter", false, null)
            }
        }
    } catch (e: Exception) {
        Log.e("MainViewModel", "Refresh failed: ${e.message}")
    } finally {
        onComplete()
    }
}
