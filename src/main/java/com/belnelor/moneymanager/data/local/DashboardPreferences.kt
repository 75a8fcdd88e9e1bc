/*
 * Flags for which dashboard sections show; each defaults to true (shown).
 */
package com.belnelor.moneymanager.data.local

data class DashboardPreferences(
    val showCreditCards: Boolean = true,
    val showLoans: Boolean = true,
    val showMonthlySummary: Boolean = true,
    val showRecentTransactions: Boolean = true
)
