/*
 * Holds an access token, its type (default "bearer"), user id, email and role.
 */
package com.belnelor.moneymanager.network

data class AuthResponse(
    val access_token: String,
    val token_type: String = "bearer",
    val user_id: String,
    val email: String,
    val role: String
)
