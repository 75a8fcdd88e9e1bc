/*
 * Renders the credit card dashboard for a navigation destination. Back pops the back stack, and
 * "Pay Bill" opens the bill payment screen.
 */
package com.belnelor.moneymanager

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.belnelor.moneymanager.ui.navigation.Screen
import com.belnelor.moneymanager.ui.screens.credit_cards.CreditCardDashboardScreen
import com.belnelor.moneymanager.ui.viewmodel.MainViewModel

class CreditCardDashboardDestination(
    private val viewModel: MainViewModel,
    private val navController: NavHostController,
) {
    @Composable
    public operator fun AnimatedContentScope.invoke(it: NavBackStackEntry) {
        CreditCardDashboardScreen(
            viewModel,
            { navController.popBackStack() },
            { navController.navigate(Screen.PayCreditCardBill.route) }
        )
    }
}
