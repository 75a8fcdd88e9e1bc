/*
 * The app's navigation destinations, each with the route string its NavHost entry is registered
 * under and that navigate() is called with.
 */
package com.belnelor.moneymanager.ui.navigation

sealed class Screen(val route: String) {
    object Dashboard : Screen("dashboard")
    object Transactions : Screen("transactions")
    object Reports : Screen("reports")
    object Accounts : Screen("accounts")
    object Settings : Screen("settings")
    object AddExpense : Screen("add_expense")
    object AddIncome : Screen("add_income")
    object Transfer : Screen("transfer")
    object PayCreditCardBill : Screen("pay_credit_card_bill")
    object CreditCardDashboard : Screen("credit_card_dashboard")
    object LoanManager : Screen("loan_manager")
    object Auth : Screen("auth")
    object AdminPanel : Screen("admin_panel")
    object Invoices : Screen("invoices")
}
