package com.belnelor.moneymanager.domain

/**
 * Credit card summary.
 * All money in paise.
 */
data class CreditCardSummary(
    val accountId: String,
    val cardName: String,
    val bankName: String?,
    val lastFourDigits: String?,
    val creditLimitPaise: Long,
    val currentOutstandingPaise: Long,
    val availableCreditPaise: Long,
    val totalPurchasesPaise: Long,
    val totalPaymentsPaise: Long,
    val statementDateDay: Int? = null,
    val dueDateDay: Int? = null,
    val lastPaymentDateMillis: Long? = null,
)
