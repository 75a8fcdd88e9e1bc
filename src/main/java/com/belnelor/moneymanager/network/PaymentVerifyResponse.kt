/*
 * Holds the result of verifying a payment: its order, amount in paise and status string.
 */
package com.belnelor.moneymanager.network

data class PaymentVerifyResponse(
    val id: String,
    val order_id: String,
    val amount_paise: Long,
    val status: String
)
