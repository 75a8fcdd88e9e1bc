/*
 * Holds the server's reply when an order is created, with the amount in paise. is_simulated
 * defaults to false.
 */
package com.belnelor.moneymanager.network

data class OrderCreateResponse(
    val order_id: String,
    val payment_session_id: String?,
    val cf_order_id: String?,
    val amount_paise: Long,
    val currency: String,
    val is_simulated: Boolean = false
)
