/*
 * Theme choices with readable names; ThemeManager saves them by constant name, so renaming one
 * makes a saved value fall back to DARK.
 */
package com.belnelor.moneymanager.ui.theme

/**
 * App Theme Modes
 */
enum class AppThemeMode(val displayName: String) {
    SYSTEM("System Default"),
    LIGHT("Day Mode (Light)"),
    DARK("Dark Mode (Night)")
}
