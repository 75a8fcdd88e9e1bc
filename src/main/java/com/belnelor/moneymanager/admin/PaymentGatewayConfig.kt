/*
 * The Cashfree gateway settings the admin saves: app id and secret key, the merchant UPI id, sandbox
 * or production, automatic plan activation, an optional hosted payment form and a webhook URL.
 */
package com.belnelor.moneymanager.admin

data class PaymentGatewayConfig(
    val cashfreeAppId: String = "",
    val cashfreeSecretKey: String = "",
    val merchantUpiVpa: String = "",
    val isProduction: Boolean = false,
    val autoActivate: Boolean = false,
    val paymentFormUrl: String = "",
    val webhookUrl: String = ""
)
