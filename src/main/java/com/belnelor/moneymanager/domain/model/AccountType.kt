/*
 * Labels each account kind for display and flags it as asset or liability; no constant sets both
 * flags true.
 */
package com.belnelor.moneymanager.domain.model

/**
 * BANK, WALLET and OTHER_ASSET are assets too, yet isCashOrSavings returns false for them.
 */
enum class AccountType(val displayName: String, val isAsset: Boolean, val isLiability: Boolean) {
    CASH("Cash", true, false),
    SAVINGS("Savings Account", true, false),
    BANK("Regular Bank Account", true, false),
    WALLET("Independent Wallet", true, false),
    UPI_CHANNEL("UPI Payment Channel", false, false), // neither asset nor liability
    CREDIT_CARD("Credit Card", false, true), // liabilities
    OTHER_ASSET("Other Asset", true, false),
    OTHER_CREDIT_LOAN("Other Credit / Loan", false, true); // liabilities

    /** True only for CASH and SAVINGS. */
    fun isCashOrSavings(): Boolean = this == CASH || this == SAVINGS
}
