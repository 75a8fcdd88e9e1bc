/*
 * Renders the dashboard, the start destination, with its navigation callbacks: the quick actions
 * and the transactions and settings links navigate straight to their routes, while the credit card
 * dashboard and the loan tracker are gated by the user's plan as on the accounts and settings
 * screens.
 */
package com.belnelor.moneymanager

import android.content.Context
import android.widget.Toast
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.belnelor.moneymanager.admin.AdminConfigManager
import com.belnelor.moneymanager.auth.UserAuthState
import com.belnelor.moneymanager.ui.navigation.Screen
import com.belnelor.moneymanager.ui.screens.dashboard.DashboardScreen
import com.belnelor.moneymanager.ui.viewmodel.MainViewModel

class MainAppContentLambda1(
    private val viewModel: MainViewModel,
    private val authState: State<UserAuthState>,
    private val navController: NavHostController,
    private val context: Context,
) {
    @Composable
    public operator fun AnimatedContentScope.invoke(it: NavBackStackEntry) {
        DashboardScreen(
            this@MainAppContentLambda1.viewModel,
            { this@MainAppContentLambda1.navController.navigate(Screen.AddExpense.route) },
            { this@MainAppContentLambda1.navController.navigate(Screen.AddIncome.route) },
            { this@MainAppContentLambda1.navController.navigate(Screen.Transfer.route) },
            { this@MainAppContentLambda1.navController.navigate(Screen.PayCreditCardBill.route) },
            { this@MainAppContentLambda1.navController.navigate(Screen.Transactions.route) },
            { this@MainAppContentLambda1.navController.navigate(Screen.Settings.route) },
            {
                if (AdminConfigManager.isFeatureAllowed("credit_cards", this@MainAppContentLambda1.authState.value.isPremium)) {
                    this@MainAppContentLambda1.navController.navigate(Screen.CreditCardDashboard.route)
                } else {
                    Toast.makeText(this@MainAppContentLambda1.context, "\ud83d\udd12 Credit Card Dashboard feature is locked for your current plan. Please upgrade to Pro!", Toast.LENGTH_LONG).show()
                    this@MainAppContentLambda1.navController.navigate(Screen.Settings.route)
                }
            },
            {
                if (AdminConfigManager.isFeatureAllowed("loan_tracker", this@MainAppContentLambda1.authState.value.isPremium)) {
                    this@MainAppContentLambda1.navController.navigate(Screen.LoanManager.route)
                } else {
                    Toast.makeText(this@MainAppContentLambda1.context, "\ud83d\udd12 Loan & Karj Tracker feature is locked for your current plan. Please upgrade to Pro!", Toast.LENGTH_LONG).show()
                }
            }
        )
    }
}
