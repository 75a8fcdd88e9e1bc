/*
 * What the admin panel shows and edits: the admin's contact details, the managed users, the payment
 * gateway config and the feature entitlements. The contact defaults are the ones init falls back to.
 */
package com.belnelor.moneymanager.admin

data class AdminConfigState(
    val email: String = "admin@mail.example",
    val phone: String = "+91 9000000000",
    val biz: String = "business.example",
    val users: List<AdminManagedUser> = emptyList(),
    val payment: PaymentGatewayConfig = PaymentGatewayConfig(),
    val entitlements: List<FeatureEntitlement> = emptyList()
)
