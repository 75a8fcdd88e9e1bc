/*
 * Keeps the signed-in user's name, e-mail, photo address, mobile and business in SharedPreferences and mirrors them
 * in a StateFlow that screens collect. Until init runs, saveProfile only updates the flow.
 */
package com.belnelor.moneymanager.data.local

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object UserProfileManager {
    private const val PREFS_NAME = "zm_user_profile_prefs"
    private const val KEY_NAME = "profile_name"
    private const val KEY_EMAIL = "profile_email"
    private const val KEY_PHOTO = "profile_photo_url"
    private const val KEY_MOBILE = "profile_mobile"
    private const val KEY_BIZ = "profile_business"

    private var prefs: SharedPreferences? = null

    private val _userProfile = MutableStateFlow(UserProfile())
    val userProfile: StateFlow<UserProfile> = _userProfile.asStateFlow()

    fun init(context: Context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        _userProfile.value = _userProfile.value.copy(
            name = prefs?.getString(KEY_NAME, "") ?: "",
            email = prefs?.getString(KEY_EMAIL, "") ?: "",
            photoUrl = prefs?.getString(KEY_PHOTO, "") ?: "",
            mobileNumber = prefs?.getString(KEY_MOBILE, "") ?: "",
            businessName = prefs?.getString(KEY_BIZ, "") ?: ""
        )
    }

    /**
     * A null email keeps the one already stored; an empty string clears it. Mobile and business
     * keep their stored values unless given (the settings profile dialog gives them).
     */
    fun saveProfile(
        name: String,
        photoUrl: String = _userProfile.value.photoUrl,
        email: String? = null,
        mobileNumber: String = _userProfile.value.mobileNumber,
        businessName: String = _userProfile.value.businessName
    ) {
        val updated = _userProfile.value.copy(
            name = name,
            photoUrl = photoUrl,
            email = email ?: _userProfile.value.email,
            mobileNumber = mobileNumber,
            businessName = businessName
        )
        _userProfile.value = updated
        prefs?.edit()
            ?.putString(KEY_NAME, updated.name)
            ?.putString(KEY_EMAIL, updated.email)
            ?.putString(KEY_PHOTO, updated.photoUrl)
            ?.putString(KEY_MOBILE, updated.mobileNumber)
            ?.putString(KEY_BIZ, updated.businessName)
            ?.apply()
    }
}
