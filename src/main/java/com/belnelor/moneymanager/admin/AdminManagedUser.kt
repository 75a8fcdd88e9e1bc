/*
 * One user in the admin's list, with plan, premium and blocked flags; stored as JSON in preferences.
 */
package com.belnelor.moneymanager.admin

data class AdminManagedUser(
    val id: String,
    val email: String,
    val name: String,
    val mobile: String,
    val plan: String,
    val isPro: Boolean,
    val isBlocked: Boolean,
    val registeredDate: String
)
