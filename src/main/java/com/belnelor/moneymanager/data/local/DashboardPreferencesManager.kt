/*
 * Keeps dashboard section visibility in SharedPreferences and mirrors it in a StateFlow that
 * observers collect. init must run first: it opens the store and loads the saved flags. Until then
 * the setters only update the in-memory flow and persist nothing.
 */
package com.belnelor.moneymanager.data.local

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object DashboardPreferencesManager {
    private const val PREFS_NAME = "zm_dashboard_preferences"
    private const val KEY_CC = "show_credit_cards"
    private const val KEY_LOANS = "show_loans"
    private const val KEY_SUMMARY = "show_monthly_summary"
    private const val KEY_TX = "show_recent_transactions"

    /**
     * Null until init; every access uses safe calls, so writes made before init are skipped.
     */
    private var prefs: SharedPreferences? = null
    
    /**
     * Starts with all-true defaults, so collectors get a value even before init.
     */
    private val _preferences = MutableStateFlow(DashboardPreferences())
    val preferences: StateFlow<DashboardPreferences> = _preferences.asStateFlow()

    fun init(context: Context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Missing keys read as true, matching the data class defaults.
        _preferences.value = DashboardPreferences(
            showCreditCards = prefs?.getBoolean(KEY_CC, true) ?: true,
            showLoans = prefs?.getBoolean(KEY_LOANS, true) ?: true,
            showMonthlySummary = prefs?.getBoolean(KEY_SUMMARY, true) ?: true,
            showRecentTransactions = prefs?.getBoolean(KEY_TX, true) ?: true
        )
    }

    fun setShowCreditCards(enabled: Boolean) {
        // apply writes to disk asynchronously; the flow updates right after, so collectors see the
        // change before it is persisted.
        prefs?.edit()?.putBoolean(KEY_CC, enabled)?.apply()
        _preferences.value = _preferences.value.copy(showCreditCards = enabled)
    }

    fun setShowLoans(enabled: Boolean) {
        prefs?.edit()?.putBoolean(KEY_LOANS, enabled)?.apply()
        _preferences.value = _preferences.value.copy(showLoans = enabled)
    }

    fun setShowMonthlySummary(enabled: Boolean) {
        prefs?.edit()?.putBoolean(KEY_SUMMARY, enabled)?.apply()
        _preferences.value = _preferences.value.copy(showMonthlySummary = enabled)
    }

    fun setShowRecentTransactions(enabled: Boolean) {
        prefs?.edit()?.putBoolean(KEY_TX, enabled)?.apply()
        _preferences.value = _preferences.value.copy(showRecentTransactions = enabled)
    }
}
