/*
 * Keeps the chosen AppThemeMode in a StateFlow and mirrors it into a private SharedPreferences
 * file. init must run with a Context to load the saved mode and enable saving. setThemeMode then
 * stores the mode's name and pushes the value to collectors.
 */
package com.belnelor.moneymanager.ui.theme

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Theme Manager to handle theme saving and persistence via SharedPreferences
 */
object ThemeManager {
    private const val PREFS_NAME = "zm_theme_prefs"
    private const val KEY_THEME = "app_theme_mode"

    /**
     * Null until init runs; before that, setThemeMode still updates the flow but the safe calls
     * skip saving.
     */
    private var prefs: SharedPreferences? = null
    /**
     * Collectors that read before init see DARK.
     */
    private val _themeMode = MutableStateFlow(AppThemeMode.DARK)
    val themeMode: StateFlow<AppThemeMode> = _themeMode.asStateFlow()

    fun init(context: Context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val savedMode = prefs?.getString(KEY_THEME, AppThemeMode.DARK.name)
        // An unknown stored name makes valueOf throw, and DARK is used instead.
        _themeMode.value = try {
            AppThemeMode.valueOf(savedMode ?: "DARK")
        } catch (e: Exception) {
            AppThemeMode.DARK
        }
    }

    fun setThemeMode(mode: AppThemeMode) {
        prefs?.edit()?.putString(KEY_THEME, mode.name)?.apply()
        _themeMode.value = mode
    }
}
