/*
 * Must run in a coroutine; the Compose-observed flag rises before the refresh call and falls only
 * after the pause.
 */
package com.belnelor.moneymanager.ui.screens.accounts

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.belnelor.moneymanager.ui.viewmodel.MainViewModel

import kotlinx.coroutines.delay

// Shows the refresh spinner, triggers a full refresh, then hides the spinner after a short delay and confirms with a toast.
internal suspend fun refreshAccounts(
    viewModel: MainViewModel,
    context: Context,
    isRefreshing: MutableState<Boolean>
) {
    isRefreshing.value = true
    viewModel.triggerFullRefresh(context)
    // The spinner stays for a fixed 500 ms, whether or not the refresh work has finished by then.
    delay(500)
    isRefreshing.value = false
    Toast.makeText(context, "Accounts & balances refreshed", Toast.LENGTH_SHORT).show()
}
