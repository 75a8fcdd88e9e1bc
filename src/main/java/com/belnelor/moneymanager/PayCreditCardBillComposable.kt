/*
 * Shows the credit-card bill payment screen for a navigation destination, giving it the shared
 * view model and a back handler from the held controller.
 */
package com.belnelor.moneymanager

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.belnelor.moneymanager.ui.screens.credit_cards.PayCreditCardBillScreen
import com.belnelor.moneymanager.ui.viewmodel.MainViewModel

internal class PayCreditCardBillComposable(
    val viewModel: MainViewModel,
    val navController: NavHostController
)

@Composable
internal fun PayCreditCardBillComposable.invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
    /**
     * Back pops the top back-stack entry and returns to the screen that navigated here.
     */
    PayCreditCardBillScreen(viewModel, onBack = { navController.popBackStack() })
}
