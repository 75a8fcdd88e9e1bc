/*
 * Shows the add-expense screen for a navigation destination, passing it the shared view model and
 * a back action built from the held controller.
 */
package com.belnelor.moneymanager

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.belnelor.moneymanager.ui.screens.add_transaction.AddExpenseScreen
import com.belnelor.moneymanager.ui.viewmodel.MainViewModel

internal class AddExpenseComposable(
    val viewModel: MainViewModel,
    val navController: NavHostController
)

@Composable
internal fun AddExpenseComposable.invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
    /**
     * Back pops the top back-stack entry, so the screen that opened this one shows again.
     */
    AddExpenseScreen(viewModel, onBack = { navController.popBackStack() })
}
