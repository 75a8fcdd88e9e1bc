/*
 * The Cashfree gateway settings the admin saves: app id and secret key, the merchant UPI id, sandbox
 * or production, automatic plan activation, an optional hosted payment form and a webhook URL.
 * Checkout reads the first three under their Cashfree names.
 */
package com.belnelor.moneymanager.admin

data class PaymentGatewayConfig(
    val appId: String = "",
    val secretKey: String = "",
    val upiVpa: String = "",
    val isProduction: Boolean = false,
    val autoActivate: Boolean = false,
    val paymentFormUrl: String = "",
    val webhookUrl: String = ""
) {
    val cashfreeAppId get() = appId
    val cashfreeSecretKey get() = secretKey
    val merchantUpiVpa get() = upiVpa
}
