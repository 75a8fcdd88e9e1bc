/*
 * Lists payment modes with display labels; PeriodSummaryReport keys its spendingByChannel totals
 * by these values.
 */
package com.belnelor.moneymanager.domain.model

enum class PaymentChannel(val displayName: String) {
    CASH("Cash"),
    UPI("UPI"),
    CARD("Debit / Credit Card"),
    BANK_TRANSFER("Net Banking / IMPS / NEFT"),
    WALLET("Digital Wallet"),
    OTHER("Other Mode")
}
