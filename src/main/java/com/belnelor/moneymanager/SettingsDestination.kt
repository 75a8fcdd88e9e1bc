/*
 * Renders the settings screen with four navigation callbacks: a plan-gated loan tracker entry, an
 * unconditional jump to the auth screen, an unconditional jump to the admin panel and a plan-gated
 * invoices entry. The gated ones consult AdminConfigManager, reading the latest auth state when tapped.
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
import com.belnelor.moneymanager.ui.screens.settings.SettingsScreen
import com.belnelor.moneymanager.ui.viewmodel.MainViewModel

class SettingsDestination(
    private val viewModel: MainViewModel,
    private val authState: State<UserAuthState>,
    private val navController: NavHostController,
    private val context: Context,
) {
    @Composable
    public operator fun AnimatedContentScope.invoke(it: NavBackStackEntry) {
        SettingsScreen(viewModel, {
            // Loan tracker is gated by the user's plan
            if (AdminConfigManager.isFeatureAllowed("loan_tracker", authState.value.isPremium)) {
                navController.navigate(Screen.LoanManager.route)
            } else {
                // Unlike the accounts screen's gate, a locked loan tracker only shows a toast and
                // leaves the user on settings, since no navigation follows.
                Toast.makeText(context, "\ud83d\udd12 Loan & Karj Tracker feature is locked for your current plan. Please upgrade to Pro!", Toast.LENGTH_LONG).show()
            }
        }, { navController.navigate(Screen.Auth.route) }, { navController.navigate(Screen.AdminPanel.route) }, onNavigateToInvoices = {
            // Invoices are gated by the plan the same way, a toast when locked
            if (AdminConfigManager.isFeatureAllowed("invoice_gen", authState.value.isPremium)) {
                navController.navigate(Screen.Invoices.route)
            } else {
                Toast.makeText(context, "\ud83d\udd12 Invoice Generator feature is locked for your current plan. Please upgrade to Pro!", Toast.LENGTH_LONG).show()
            }
        })
    }
}
