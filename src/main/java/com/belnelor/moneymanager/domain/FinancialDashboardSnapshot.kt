/*
 * Holds one immutable set of dashboard totals as whole paise in Long values, with per-account
 * balances keyed by string and optional summaries that default to empty.
 */
package com.belnelor.moneymanager.domain

/**
 * As a data class, snapshots with equal fields compare equal, and copy() can replace single
 * totals.
 */
data class FinancialDashboardSnapshot(
    val cashAndSavingsBalancePaise: Long,
    val totalTrackedAssetsPaise: Long,
    val totalCreditCardOutstandingPaise: Long,
    val totalCreditCardAvailableLimitPaise: Long,
    val totalCreditCardPurchasesPaise: Long,
    val totalCreditCardPaymentsPaise: Long,
    val totalOtherLoanOutstandingPaise: Long,
    val accountBalances: Map<String, Long>,
    val accountDetailSummaries: Map<String, AccountDetailSummary> = emptyMap(),
    val creditCardSummaries: List<CreditCardSummary> = emptyList()
)
