/*
 * Immutable snapshot of sign-in and subscription status that AuthManager publishes, whose defaults
 * describe a signed-out free user.
 */
package com.belnelor.moneymanager.auth

data class UserAuthState(
    val isLoggedIn: Boolean = false,
    val userId: String? = null,
    val email: String? = null,
    val token: String? = null,
    val planName: String = "Free Starter",
    val isPremium: Boolean = false,
    val expiryDate: Long? = null,
    val phoneNumber: String? = null
)
