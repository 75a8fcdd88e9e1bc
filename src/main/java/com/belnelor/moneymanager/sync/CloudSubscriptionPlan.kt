/*
 * Subscription plan from the cloud, with a price, duration in days, feature list, popular flag and
 * order value.
 */
package com.belnelor.moneymanager.sync

data class CloudSubscriptionPlan(
    val id: String,
    val name: String,
    val price: Int,
    val durationDays: Int,
    val description: String,
    val features: List<String> = emptyList(),
    val isPopular: Boolean = false,
    val order: Int = 1
)
