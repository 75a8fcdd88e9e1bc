/*
 * Must run in a coroutine; the Compose-observed flag rises before the refresh call and falls only
 * after the pause. The loans screen's pull-to-refresh, as RefreshAccounts.kt is the accounts'.
 */
package com.belnelor.moneymanager.ui.screens.loans

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.belnelor.moneymanager.ui.viewmodel.MainViewModel

import kotlinx.coroutines.delay

// Shows the refresh spinner, triggers a full refresh, then hides the spinner after a short delay and confirms with a toast.
internal suspend fun refreshLoans(
    viewModel: MainViewModel,
    context: Context,
    isRefreshing: MutableState<Boolean>
) {
    isRefreshing.value = true
    viewModel.triggerFullRefresh(context)
    delay(500)
    isRefreshing.value = false
    Toast.makeText(context, "Loans refreshed", Toast.LENGTH_SHORT).show()
}
