/*
 * Tracks whether each user has seen or finished the setup wizard, and tells the UI when to show
 * it. Per-user "seen" and "completed" flags are kept in private shared preferences. Two state
 * flows tell observers whether the wizard is visible and which step to open. A login opens it at
 * step 0 only for a user who is not a super admin and has no seen flag. Dismissing the wizard
 * writes the flags and then hides it.
 */
package com.belnelor.moneymanager.onboarding

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object OnboardingSetupManager {
    private const val PREFS_NAME = "zm_onboarding_setup_prefs"
    private const val KEY_SEEN_PREFIX = "setup_seen_"
    private const val KEY_COMPLETED_PREFIX = "setup_completed_"

    /**
     * Created lazily by ensurePrefs from the application context, so any method that takes a
     * Context can set it up without calling init first.
     */
    private var prefs: SharedPreferences? = null

    private val _showSetupWizard = MutableStateFlow(false)
    val showSetupWizard: StateFlow<Boolean> = _showSetupWizard.asStateFlow()
    private val _initialStep = MutableStateFlow(0)
    val initialStep: StateFlow<Int> = _initialStep.asStateFlow()

    fun init(context: Context) {
        ensurePrefs(context)
    }

    private fun ensurePrefs(context: Context): SharedPreferences {
        if (prefs == null) {
            prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        }
        return requireNotNull(prefs)
    }

    /**
     * A null or blank uid such as "  " becomes "guest_local", so everyone who is signed out shares
     * one pair of flags.
     */
    private fun normalizedKey(uid: String?): String {
        return uid?.trim()?.takeIf { it.isNotEmpty() } ?: "guest_local"
    }

    fun hasSeenSetupForUser(context: Context, uid: String?): Boolean {
        val key = KEY_SEEN_PREFIX + normalizedKey(uid)
        return ensurePrefs(context).getBoolean(key, false)
    }

    fun isSetupCompletedForUser(context: Context, uid: String?): Boolean {
        val key = KEY_COMPLETED_PREFIX + normalizedKey(uid)
        return ensurePrefs(context).getBoolean(key, false)
    }

    fun onUserLoggedIn(context: Context, uid: String?, isSuperAdmin: Boolean = false) {
        // Super admins never get the onboarding wizard.
        if (isSuperAdmin) return
        // Only the seen flag is checked, so a user who dismissed the wizard without completing it
        // will not see it again on login.
        if (!hasSeenSetupForUser(context, uid)) {
            _initialStep.value = 0
            _showSetupWizard.value = true
        }
    }

    fun openWizardFromSettings(step: Int = 0) {
        // Out-of-range steps are clamped: 9 becomes 6 and -1 becomes 0.
        _initialStep.value = step.coerceIn(0, 6)
        _showSetupWizard.value = true
    }

    fun dismissWizard(context: Context, uid: String?, markCompleted: Boolean) {
        val key = normalizedKey(uid)
        // The flags are written asynchronously with apply(), and the wizard is hidden whether or
        // not completion is marked.
        ensurePrefs(context).edit().apply {
            putBoolean(KEY_SEEN_PREFIX + key, true)
            if (markCompleted) {
                putBoolean(KEY_COMPLETED_PREFIX + key, true)
            }
        }.apply()
        _showSetupWizard.value = false
    }
}
