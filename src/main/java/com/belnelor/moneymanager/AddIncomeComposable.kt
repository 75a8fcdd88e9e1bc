/*
 * Shows the add-income screen as a navigation destination, passing the shared view model through
 * and tying the back action to the held controller.
 */
package com.belnelor.moneymanager

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.belnelor.moneymanager.ui.screens.add_transaction.AddIncomeScreen
import com.belnelor.moneymanager.ui.viewmodel.MainViewModel

internal class AddIncomeComposable(
    val viewModel: MainViewModel,
    val navController: NavHostController
)

@Composable
internal fun AddIncomeComposable.invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
    /**
     * popBackStack returns to the previous entry rather than navigating to a fixed route.
     */
    AddIncomeScreen(viewModel, onNavigateBack = { navController.popBackStack() })
}
