/*
 * The app's shell: one NavHost over the destinations, starting on the dashboard, and a bottom bar
 * with the five tabs, shown on the tab destinations. Each destination body is a *Destination class
 * named by its screen or a *Composable host class, built with the state it captures; a tab shows
 * once its destination is in the graph.
 */
package com.belnelor.moneymanager

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ReceiptLong
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.Assessment
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.belnelor.moneymanager.auth.AuthManager
import com.belnelor.moneymanager.ui.i18n.LanguageManager
import com.belnelor.moneymanager.ui.navigation.Screen
import com.belnelor.moneymanager.onboarding.OnboardingSetupManager
import com.belnelor.moneymanager.ui.screens.onboarding.SetupGuideWizardModal
import com.belnelor.moneymanager.ui.viewmodel.MainViewModel

/** The bottom bar's tabs in order: destination, LanguageManager key of the label, icon. */
private val bottomTabs: List<Triple<Screen, String, ImageVector>> = listOf(
    Triple(Screen.Dashboard, "home", Icons.Filled.Home),
    Triple(Screen.Transactions, "transactions", Icons.AutoMirrored.Filled.ReceiptLong),
    Triple(Screen.Reports, "reports", Icons.Filled.Assessment),
    Triple(Screen.Accounts, "accounts", Icons.Filled.AccountBalance),
    Triple(Screen.Settings, "settings", Icons.Filled.Settings)
)

/**
 * [navController] may come from the caller, so that the back stack outlives this content when the
 * caller builds it again (MainActivity does on a language change).
 */
@Composable
fun MainAppContent(viewModel: MainViewModel, navController: NavHostController = rememberNavController()) {
    val authState = AuthManager.authState.collectAsState()
    val context = LocalContext.current
    val backStackEntry by navController.currentBackStackEntryAsState()
    // Null until the NavHost below has set its graph and shown the start destination.
    val currentRoute = backStackEntry?.destination?.route

    Scaffold(
        bottomBar = {
            if (bottomTabs.any { it.first.route == currentRoute }) {
                NavigationBar {
                    bottomTabs.filter { navController.graph.findNode(it.first.route) != null }.forEach { (screen, key, icon) ->
                        NavigationBarItem(
                            selected = currentRoute == screen.route,
                            onClick = {
                                // One entry per tab: going back from any tab returns to the dashboard.
                                navController.navigate(screen.route) {
                                    popUpTo(navController.graph.findStartDestination().id) { saveState = true }
                                    launchSingleTop = true
                                    restoreState = true
                                }
                            },
                            icon = { Icon(icon, contentDescription = null) },
                            label = { Text(LanguageManager.str(key), fontSize = 11.sp, textAlign = TextAlign.Center) }
                        )
                    }
                }
            }
        }
    ) { innerPadding ->
        // One line per destination: composable(route) { with(XDestination(captured...)) { invoke(it) } } for the
        // destination and lambda classes, composable(route) { XComposable(viewModel, navController).invoke(this, it) } for the hosts.
        NavHost(navController, startDestination = Screen.Dashboard.route, modifier = Modifier.padding(innerPadding)) {
            composable(Screen.Dashboard.route) { with(DashboardDestination(viewModel, authState, navController, context)) { invoke(it) } }
            composable(Screen.Transactions.route) { with(TransactionsDestination(viewModel)) { invoke(it) } }
            composable(Screen.Reports.route) { with(ReportsDestination(viewModel)) { invoke(it) } }
            composable(Screen.Accounts.route) { with(AccountsDestination(viewModel, authState, navController, context)) { invoke(it) } }
            composable(Screen.Settings.route) { with(SettingsDestination(viewModel, authState, navController, context)) { invoke(it) } }
            composable(Screen.AddExpense.route) { AddExpenseComposable(viewModel, navController).invoke(this, it) }
            composable(Screen.AddIncome.route) { AddIncomeComposable(viewModel, navController).invoke(this, it) }
            composable(Screen.Transfer.route) { TransferComposable(viewModel, navController).invoke(this, it) }
            composable(Screen.PayCreditCardBill.route) { PayCreditCardBillComposable(viewModel, navController).invoke(this, it) }
            composable(Screen.CreditCardDashboard.route) { with(CreditCardDashboardDestination(viewModel, navController)) { invoke(it) } }
            composable(Screen.LoanManager.route) { with(LoanManagerDestination(viewModel, navController)) { invoke(it) } }
            composable(Screen.Auth.route) { with(AuthDestination(navController)) { invoke(it) } }
            composable(Screen.AdminPanel.route) { with(AdminPanelDestination(navController)) { invoke(it) } }
            composable(Screen.Invoices.route) { with(InvoicesDestination(viewModel, navController)) { invoke(it) } }
        }
    }

    // The setup wizard over the app while OnboardingSetupManager asks for it; leaving it marks setup
    // seen (finishing, also completed) for the signed-in user or the guest.
    val showSetupWizard by OnboardingSetupManager.showSetupWizard.collectAsState()
    val setupStep by OnboardingSetupManager.initialStep.collectAsState()
    if (showSetupWizard) {
        val leave = { completed: Boolean -> OnboardingSetupManager.dismissWizard(context, authState.value.userId, completed) }
        SetupGuideWizardModal(
            viewModel, setupStep,
            onDismissSkip = { leave(false) },
            onFinishCompleted = { leave(true) },
            onNavigateToAccountsTab = { leave(false); navController.navigate(Screen.Accounts.route) },
            onNavigateToAuth = { leave(false); navController.navigate(Screen.Auth.route) }
        )
    }
}
