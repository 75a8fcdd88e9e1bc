/*
 * Raises the refreshing flag, asks the view model for a full refresh, then lowers the flag and
 * confirms with a short toast.
 */
package com.belnelor.moneymanager.ui.screens.dashboard

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.belnelor.moneymanager.ui.viewmodel.MainViewModel
import kotlinx.coroutines.delay

suspend fun refreshDashboard(
    viewModel: MainViewModel,
    context: Context,
    isRefreshing: MutableState<Boolean>
) {
    isRefreshing.value = true
    viewModel.triggerFullRefresh(context)
    // Keeps the flag true for at least 500 ms after the refresh call returns.
    delay(500)
    isRefreshing.value = false
    Toast.makeText(context, "Dashboard data refreshed", Toast.LENGTH_SHORT).show()
}
