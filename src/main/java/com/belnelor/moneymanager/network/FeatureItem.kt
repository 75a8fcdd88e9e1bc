/*
 * Describes one feature by key, with its numeric limit and allowed flag.
 */
package com.belnelor.moneymanager.network

data class FeatureItem(
    val key: String,
    val name: String,
    val description: String?,
    val limit_value: Int,
    val is_allowed: Boolean
)
