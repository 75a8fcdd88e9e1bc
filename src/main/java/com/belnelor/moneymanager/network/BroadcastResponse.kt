/*
 * Holds one broadcast message, where min_version and action_url may be null.
 */
package com.belnelor.moneymanager.network

data class BroadcastResponse(
    val id: String,
    val title: String,
    val message: String,
    val min_version: String?,
    val action_url: String?,
    val notification_timestamp: String
)
