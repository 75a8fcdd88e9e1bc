/*
 * Hosts the transfer screen as a navigation destination and hands the held view model and
 * controller to it whenever it composes.
 */
package com.belnelor.moneymanager

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.belnelor.moneymanager.ui.screens.transfer.TransferScreen
import com.belnelor.moneymanager.ui.viewmodel.MainViewModel

internal class TransferComposable(
    val viewModel: MainViewModel,
    val navController: NavHostController
)

@Composable
internal fun TransferComposable.invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
    /**
     * Back removes this entry from the stack, so the caller's screen shows again.
     */
    TransferScreen(viewModel, onBack = { navController.popBackStack() })
}
