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

/**
 * Each instance is built inside the NavHost's composable lambda. authState is a State rather than
 * a value, so the gates read the plan at tap time, not when this object was made.
 */
class DashboardDestination(
    private val viewModel: MainViewModel,
    private val authState: State<UserAuthState>,
    private val navController: NavHostController,
    private val context: Context,
) {
    @Composable
    public operator fun AnimatedContentScope.invoke(it: NavBackStackEntry) {
        // The callbacks are passed by position and share one lambda type. Their order must match
        // DashboardScreen's parameters: expense, income, transfer, bill, transactions, settings,
        // credit cards, loans. A swap would compile and quietly wire the wrong action.
        DashboardScreen(
            viewModel,
            { navController.navigate(Screen.AddExpense.route) },
            { navController.navigate(Screen.AddIncome.route) },
            { navController.navigate(Screen.Transfer.route) },
            { navController.navigate(Screen.PayCreditCardBill.route) },
            { navController.navigate(Screen.Transactions.route) },
            { navController.navigate(Screen.Settings.route) },
            {
                // Read on each tap, so a sign-in or upgrade after this screen was built takes
                // effect at once.
                if (AdminConfigManager.isFeatureAllowed("credit_cards", authState.value.isPremium)) {
                    navController.navigate(Screen.CreditCardDashboard.route)
                } else {
                    Toast.makeText(context, "\ud83d\udd12 Credit Card Dashboard feature is locked for your current plan. Please upgrade to Pro!", Toast.LENGTH_LONG).show()
                    // Unlike the accounts gate, this navigate sets no popUpTo or single-top
                    // options. Settings is pushed over the dashboard, and back returns here.
                    navController.navigate(Screen.Settings.route)
                }
            },
            {
                if (AdminConfigManager.isFeatureAllowed("loan_tracker", authState.value.isPremium)) {
                    navController.navigate(Screen.LoanManager.route)
                } else {
                    // A locked loan tracker only shows the toast and keeps the user on the
                    // dashboard, the same as on settings.
                    Toast.makeText(context, "\ud83d\udd12 Loan & Karj Tracker feature is locked for your current plan. Please upgrade to Pro!", Toast.LENGTH_LONG).show()
                }
            }
        )
    }
}
