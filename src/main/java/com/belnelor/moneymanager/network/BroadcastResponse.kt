/*
 * Holds one broadcast message, where version and action_url may be null.
 */
package com.belnelor.moneymanager.network

data class BroadcastResponse(
    val id: String,
    val title: String,
    val message: String,
    val version: String?,
    val action_url: String?,
    val created_at: String
)
