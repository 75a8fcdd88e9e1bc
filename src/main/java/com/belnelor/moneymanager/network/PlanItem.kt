/*
 * Describes a plan with its price in paise, its duration in days and its entitlements, which
 * default to an empty list.
 */
package com.belnelor.moneymanager.network

data class PlanItem(
    val id: String,
    val name: String,
    val description: String?,
    val price_paise: Long,
    val duration_days: Int,
    val is_default_free: Boolean,
    val entitlements: List<FeatureItem> = emptyList()
)
