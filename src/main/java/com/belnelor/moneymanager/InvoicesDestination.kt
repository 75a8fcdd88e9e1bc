/*
 * Renders the invoice screen for a navigation destination. It hands the screen the shared
 * MainViewModel and a back action that pops the back stack.
 */
package com.belnelor.moneymanager

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.belnelor.moneymanager.ui.screens.invoice.InvoiceScreen
import com.belnelor.moneymanager.ui.viewmodel.MainViewModel

class InvoicesDestination(
    private val viewModel: MainViewModel,
    private val navController: NavHostController,
) {
    @Composable
    public operator fun AnimatedContentScope.invoke(it: NavBackStackEntry) {
        InvoiceScreen(viewModel, { navController.popBackStack() })
    }
}
