/*
 * Holds the user's profile fields, each with a default, so an empty profile can be built.
 */
package com.belnelor.moneymanager.data.local

data class UserProfile(
    val name: String = "",
    val email: String = "",
    val photoUrl: String = "",
    val mobileNumber: String = "",
    val businessName: String = "",
    val helplineNumber: String = "+91 0000000000",
    val developerWebsite: String = "developer.example"
)
