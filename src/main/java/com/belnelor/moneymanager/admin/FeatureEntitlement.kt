/*
 * One feature gate: its key, a title and description for the admin panel, and whether free and
 * premium users may use it. The list is stored and synced as JSON.
 */
package com.belnelor.moneymanager.admin

data class FeatureEntitlement(
    val key: String,
    val name: String,
    val description: String,
    val freeAllowed: Boolean,
    val premiumAllowed: Boolean
)
