/*
 * Renders the transactions screen for a navigation destination, passing only the shared
 * MainViewModel. No navigation controller is captured, so this screen gets no back or navigate
 * callbacks from here.
 */
package com.belnelor.moneymanager

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.belnelor.moneymanager.ui.screens.transactions.TransactionsScreen
import com.belnelor.moneymanager.ui.viewmodel.MainViewModel

class TransactionsDestination(
    private val viewModel: MainViewModel,
) {
    @Composable
    public operator fun AnimatedContentScope.invoke(it: NavBackStackEntry) {
        TransactionsScreen(viewModel)
    }
}
