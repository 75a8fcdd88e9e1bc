/*
 * Keeps the app's one sign-in and subscription state in a StateFlow and mirrors it into private
 * SharedPreferences so that it survives restarts. init must run first: it loads the cache,
 * downgrades a locally expired plan, then restores the session from the current Firebase user or
 * else from the saved token, and attaches a Firestore listener on that user's document. Cloud
 * snapshots and direct calls both go through setSubscriptionPlan, which applies the super-admin
 * override and the expiry check before it writes prefs and state. onAuthSuccess stores a new login
 * and derives a profile name, and logout undoes the listener, prefs, Firebase session and profile.
 */
package com.belnelor.moneymanager.auth

import android.content.Context
import android.content.SharedPreferences

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.belnelor.moneymanager.MoneyManagerApp
import com.belnelor.moneymanager.backup.GoogleDriveAutoBackupManager
import com.belnelor.moneymanager.data.local.UserProfileManager
import com.belnelor.moneymanager.network.AuthResponse

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object AuthManager {
    /**
     * Only this object writes the state, and observers collect authState.
     */
    private val _authState = MutableStateFlow(UserAuthState())
    val authState: StateFlow<UserAuthState> = _authState.asStateFlow()

    /**
     * Stays null until init, so every prefs?. call before then does nothing and nothing is
     * persisted, even though the state still changes.
     */
    private var prefs: SharedPreferences? = null
    private const val PREFS_NAME = "zm_auth_prefs"
    private const val KEY_TOKEN = "jwt_token"
    private const val KEY_USER_ID = "user_id"
    private const val KEY_EMAIL = "user_email"
    private const val KEY_PLAN = "user_plan"
    private const val KEY_IS_PREMIUM = "is_premium"
    private const val KEY_EXPIRY = "subscription_expiry"

    /**
     * At most one live Firestore listener is kept, so a new attach or a logout must remove the old
     * one first.
     */
    private var userDocListener: ListenerRegistration? = null

    fun init(context: Context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val token = prefs?.getString(KEY_TOKEN, null)
        val userId = prefs?.getString(KEY_USER_ID, null)
        val email = prefs?.getString(KEY_EMAIL, null)
        var plan = prefs?.getString(KEY_PLAN, "Free Starter") ?: "Free Starter"
        var isPrem = prefs?.getBoolean(KEY_IS_PREMIUM, false) ?: false
        // The contains check makes a missing key null, so the getLong default of 0 is reached only
        // when the key exists.
        val expiry = if (prefs?.contains(KEY_EXPIRY) == true) prefs?.getLong(KEY_EXPIRY, 0L) else null

        // Verify if local caching says expired
        if (expiry != null && expiry > 0L) {
            val now = System.currentTimeMillis()
            if (now > expiry) {
                if (!(email != null && email.equals("admin@owner.example", ignoreCase = true))) {
                    plan = "Free Starter"
                    isPrem = false
                    prefs?.edit()
                        ?.putString(KEY_PLAN, plan)
                        ?.putBoolean(KEY_IS_PREMIUM, isPrem)
                        ?.apply()
                }
            }
        }

        // 1. Check Firebase current user session first
        val fbUser = try {
            FirebaseAuth.getInstance().currentUser
        } catch (e: Exception) {
            null
        }

        // A live Firebase user takes priority over the saved token, and its token is built from
        // the uid rather than read from prefs.
        if (fbUser != null && !fbUser.email.isNullOrBlank()) {
            val fbEmail = fbUser.email!!
            val isSuperAdmin = fbEmail.equals("admin@owner.example", ignoreCase = true)
            
            _authState.value = UserAuthState(
                isLoggedIn = true,
                userId = fbUser.uid,
                email = fbEmail,
                token = "fb_session_${fbUser.uid}",
                planName = if (isSuperAdmin) "Premium Pro (BelneLor Admin)" else plan,
                isPremium = if (isSuperAdmin) true else isPrem,
                expiryDate = expiry
            )
            
            attachCloudUserListener(fbUser.uid, fbEmail)
            return
        }

        // 2. Restore session from the saved token
        if (!token.isNullOrBlank() && !email.isNullOrBlank()) {
            val isSuperAdmin = email.equals("admin@owner.example", ignoreCase = true)
            _authState.value = UserAuthState(
                isLoggedIn = true,
                userId = userId,
                email = email,
                token = token,
                planName = if (isSuperAdmin) "Premium Pro (BelneLor Admin)" else plan,
                isPremium = if (isSuperAdmin) true else isPrem,
                expiryDate = expiry
            )
            // With an empty userId the listener stops after the admin check and never reaches
            // Firestore.
            attachCloudUserListener(userId ?: "", email)
            return
        }

        // 3. Attach cloud listener if user is anonymous
        if (fbUser != null && fbUser.isAnonymous) {
            attachCloudUserListener(fbUser.uid, null)
        }
    }

    fun attachCloudUserListener(userId: String, email: String?) {
        // Removing the old listener first stops two document listeners from both writing the plan.
        userDocListener?.remove() // Clear old listener
        userDocListener = null
        
        // Super Admin always has active subscriptions bypassed
        if (email != null && email.equals("admin@owner.example", ignoreCase = true)) {
            // Returning here keeps the cloud document from ever overwriting the admin plan.
            setSubscriptionPlan("Premium Pro (BelneLor Admin)", true, null)
            return
        }

        if (userId.isBlank()) return
        val db = try {
            FirebaseFirestore.getInstance()
        } catch (e: Exception) {
            null
        } ?: return

        userDocListener = db.collection("money_manager_users").document(userId)
            .addSnapshotListener { doc, error ->
                if (error != null || doc == null || !doc.exists()) return@addSnapshotListener

                val cloudPlan = doc.getString("planType") ?: "Free Starter"
                // When subscriptionActive is absent, it is inferred from the plan name, so
                // "Premium Monthly" gives true and "Free Starter" gives false.
                val isActive = doc.getBoolean("subscriptionActive")
                    ?: (cloudPlan.contains("Pro", ignoreCase = true) || cloudPlan.contains("Premium", ignoreCase = true))
                val cloudExpiry = doc.getLong("subscriptionExpiry")

                val now = System.currentTimeMillis()
                // An expired cloud plan passes a null expiry, so the stored expiry key is removed
                // rather than kept.
                if (cloudExpiry != null && cloudExpiry > 0L && now > cloudExpiry) {
                    setSubscriptionPlan("Free Starter", false, null)
                } else {
                    setSubscriptionPlan(cloudPlan, isActive, cloudExpiry)
                }
            }
    }

    fun onAuthSuccess(authResponse: AuthResponse) {
        val isSuperAdmin = authResponse.email.equals("admin@owner.example", ignoreCase = true)

        // Non-admin users keep the plan already in state, so a plan set earlier carries over to
        // the new login.
        prefs?.edit()
            ?.putString(KEY_TOKEN, authResponse.access_token)
            ?.putString(KEY_USER_ID, authResponse.user_id)
            ?.putString(KEY_EMAIL, authResponse.email)
            ?.putString(KEY_PLAN, if (isSuperAdmin) "Premium Pro (BelneLor Admin)" else _authState.value.planName)
            ?.putBoolean(KEY_IS_PREMIUM, if (isSuperAdmin) true else _authState.value.isPremium)
            ?.apply()

        _authState.value = _authState.value.copy(
            isLoggedIn = true,
            userId = authResponse.user_id,
            email = authResponse.email,
            token = authResponse.access_token,
            planName = if (isSuperAdmin) "Premium Pro (BelneLor Admin)" else _authState.value.planName,
            isPremium = if (isSuperAdmin) true else _authState.value.isPremium
        )
        
        // The state already holds the new email at this point, so the admin check inside
        // setSubscriptionPlan sees the right account.
        attachCloudUserListener(authResponse.user_id, authResponse.email)

        // Derive a display name from the email prefix and save it to the local user profile
        val cleanName = if (isSuperAdmin) {
            "BelneLor Admin"
        } else {
            // For example, the prefix "first.last_2" becomes "First Last 2", and doubled
            // separators leave empty words that are joined back as extra spaces.
            val emailPrefix = authResponse.email.substringBefore("@")
            emailPrefix.replace(".", " ").replace("_", " ")
                .split(" ")
                .joinToString(" ") { word ->
                    if (word.isNotEmpty()) word.substring(0, 1).uppercase() + word.substring(1) else word
                }
        }

        UserProfileManager.saveProfile(
            name = cleanName,
            photoUrl = ""
        )

        // Link the signed-in account for Drive auto backup
        try {
            GoogleDriveAutoBackupManager.setLinkedGoogleAccount(
                MoneyManagerApp.getAppContext(),
                authResponse.email
            )
        } catch (_: Exception) {
        }
    }

    /**
     * A null expiryDate, or one of zero or less, means the plan does not expire.
     */
    fun setSubscriptionPlan(planName: String, isPremium: Boolean, expiryDate: Long? = null) {
        var effectivePlan = planName
        var effectivePremium = isPremium

        // Check if cloud subscription has expired
        val now = System.currentTimeMillis()
        // For example, an expiryDate of 5000 with now at 6000 counts as expired, so the plan
        // becomes Free Starter and the expiry becomes null.
        val isExpired = expiryDate != null && expiryDate > 0L && now > expiryDate

        // This depends on the email already being set in state, which is why onAuthSuccess updates
        // state before it attaches the listener.
        val currentEmail = _authState.value.email
        val isSuperAdmin = currentEmail != null && currentEmail.equals("admin@owner.example", ignoreCase = true)
        
        if (isSuperAdmin) {
            // Super Admin always has active subscriptions bypassed
            effectivePlan = "Premium Pro (BelneLor Admin)"
            effectivePremium = true
        } else if (isExpired) {
            effectivePlan = "Free Starter"
            effectivePremium = false
        }

        // An admin whose expiry has passed still keeps the admin plan, but the expiry is cleared.
        val finalExpiry = if (isExpired) null else expiryDate

        prefs?.edit()
            ?.putString(KEY_PLAN, effectivePlan)
            ?.putBoolean(KEY_IS_PREMIUM, effectivePremium)
            ?.apply {
                if (finalExpiry != null) putLong(KEY_EXPIRY, finalExpiry)
                else remove(KEY_EXPIRY)
                apply()
            }

        _authState.value = _authState.value.copy(
            planName = effectivePlan,
            isPremium = effectivePremium,
            expiryDate = finalExpiry
        )
    }

    fun logout() {
        // Removing the listener before the reset stops a late snapshot from putting a plan back
        // after logout.
        userDocListener?.remove()
        userDocListener = null
        // clear removes every key, including the token and the expiry.
        prefs?.edit()?.clear()?.apply()
        try {
            FirebaseAuth.getInstance().signOut()
        } catch (_: Exception) {
        }
        _authState.value = UserAuthState()

        // Clear local user profile
        UserProfileManager.saveProfile(
            name = "",
            photoUrl = "",
            email = ""
        )
    }
}
