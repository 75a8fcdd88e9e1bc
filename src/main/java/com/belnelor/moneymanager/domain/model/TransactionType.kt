/*
 * Enumerates every transaction kind with a display label; credit-card and loan movements have
 * their own kinds apart from EXPENSE, INCOME and TRANSFER.
 */
package com.belnelor.moneymanager.domain.model

enum class TransactionType(val displayName: String) {
    EXPENSE("Expense"),
    INCOME("Income"),
    TRANSFER("Transfer"),
    CREDIT_CARD_PURCHASE("Credit Card Purchase"),
    CREDIT_CARD_PAYMENT("Credit Card Payment"),
    LOAN_BORROW("Borrowed Money"),
    LOAN_REPAYMENT("Loan Principal Repayment"),
    REFUND("Refund"),
    REVERSAL("Reversal"),
    ADJUSTMENT("Balance Adjustment")
}
