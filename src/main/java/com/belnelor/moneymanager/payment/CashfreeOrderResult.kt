/*
 * Outcome of creating a payment order, with an optional session, checkout URL or error.
 */
package com.belnelor.moneymanager.payment

data class CashfreeOrderResult(
    val success: Boolean,
    val orderId: String,
    val paymentSessionId: String? = null,
    val checkoutUrl: String? = null,
    val errorMessage: String? = null
)
