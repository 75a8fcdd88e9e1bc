/*
 * Defines the fixed palette as Color constants in ARGB hex, all with full alpha so none are
 * translucent. The gold and per-theme groups feed the dark and light Material color schemes built
 * in Theme.kt, while the semantic group holds colors for money states.
 */
package com.belnelor.moneymanager.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * App Color System — Dark default, fully supports Light.
 * Primary: Premium Gold (#D4AF37)
 */

// ===== PRIMARY COLORS =====
val ZestGoldPrimary     = Color(0xFFD4AF37)   // Main gold accent
val ZestGoldSecondary   = Color(0xFFFFD700)   // Vibrant gold
/**
 * ZestGoldDark plays two roles: primaryContainer in the dark scheme and secondary in the light
 * one.
 */
val ZestGoldDark        = Color(0xFFAA820A)   // Darker gold

// ===== DARK THEME =====
val DarkBackground      = Color(0xFF121212)   // Deep charcoal (not pure black)
val DarkSurface         = Color(0xFF1E1E1E)   // Slightly lifted surface
/**
 * The dark scheme uses DarkCard as surfaceVariant and DarkBorder as outline.
 */
val DarkCard            = Color(0xFF282828)   // Card background
val DarkBorder          = Color(0xFF383838)   // Subtle dark border

// ===== LIGHT THEME =====
val LightBackground     = Color(0xFFF8F9FA)   // Off-white
val LightSurface        = Color(0xFFFFFFFF)   // Pure white surface
/**
 * The light scheme uses LightCard as surfaceVariant and LightBorder as outline.
 */
val LightCard           = Color(0xFFF1F3F4)   // Light grey card
val LightBorder         = Color(0xFFE0E0E0)   // Light grey border

// ===== SEMANTIC COLORS (consistent across light/dark) =====
val SuccessGreen        = Color(0xFF00C853)   // Income / positive
/**
 * These semantic colors are not placed in either Material scheme, so any code reading them gets
 * the same value in both modes.
 */
val ExpenseRed          = Color(0xFFFF5252)   // Expense / negative
val InfoBlue            = Color(0xFF2979FF)   // Neutral / info
val WarningOrange       = Color(0xFFFF9100)   // Warnings
val PurpleAccent        = Color(0xFFAA00FF)   // Purple accent
val SilverMuted         = Color(0xFF9E9E9E)   // Muted grey
