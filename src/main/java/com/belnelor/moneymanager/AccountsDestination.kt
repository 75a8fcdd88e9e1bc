/*
 * Renders the accounts screen and supplies its credit card action. That action checks the user's
 * plan through AdminConfigManager before opening the credit card dashboard. The auth state,
 * navigation controller and context are captured at construction and read only when the action
 * fires.
 */
package com.belnelor.moneymanager

import android.content.Context
import android.widget.Toast
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import com.belnelor.moneymanager.admin.AdminConfigManager
import com.belnelor.moneymanager.auth.UserAuthState
import com.belnelor.moneymanager.ui.navigation.Screen
import com.belnelor.moneymanager.ui.screens.accounts.AccountsScreen
import com.belnelor.moneymanager.ui.viewmodel.MainViewModel

class AccountsDestination(
    private val viewModel: MainViewModel,
    private val authState: State<UserAuthState>,
    private val navController: NavHostController,
    private val context: Context,
) {
    @Composable
    public operator fun AnimatedContentScope.invoke(it: NavBackStackEntry) {
        AccountsScreen(viewModel, {
            // Credit card dashboard is gated by the user's plan; locked users are sent to settings
            if (AdminConfigManager.isFeatureAllowed("credit_cards", authState.value.isPremium)) {
                navController.navigate(Screen.CreditCardDashboard.route)
            } else {
                // Locked users get a long toast and are then moved to settings. For example,
                // isPremium false with credit_cards not allowed ends on Screen.Settings.route.
                Toast.makeText(context, "\ud83d\udd12 Credit Card Dashboard feature is locked for your current plan. Please upgrade to Pro!", Toast.LENGTH_LONG).show()
                // With the bottom bar's options, so the Accounts tab opens Accounts again afterwards.
                navController.navigate(Screen.Settings.route) {
                    popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                    launchSingleTop = true
                    restoreState = true
                }
            }
        })
    }
}
