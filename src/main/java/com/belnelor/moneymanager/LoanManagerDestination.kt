/*
 * Renders the loan manager screen for a navigation destination. It hands the screen the shared
 * MainViewModel and a back action.
 */
package com.belnelor.moneymanager

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.belnelor.moneymanager.ui.screens.loans.LoanManagerScreen
import com.belnelor.moneymanager.ui.viewmodel.MainViewModel

class LoanManagerDestination(
    private val viewModel: MainViewModel,
    private val navController: NavHostController,
) {
    @Composable
    public operator fun AnimatedContentScope.invoke(it: NavBackStackEntry) {
        // The back callback pops the top destination off the NavHostController's back stack. It
        // does not navigate to a fixed route.
        LoanManagerScreen(viewModel, { navController.popBackStack() })
    }
}
