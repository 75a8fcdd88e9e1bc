/*
 * Builds the app's Material 3 theme. It picks the dark or light color scheme from the darkTheme
 * flag and reads the density mode from UiDensityManager. It turns that mode into a scale factor
 * and provides a rescaled LocalDensity around MaterialTheme, so everything inside draws larger or
 * smaller. Because the mode is collected as state, changing it recomposes the theme with the new
 * factor.
 */
package com.belnelor.moneymanager.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density

private val DarkColorScheme = darkColorScheme(
    // Primary
    primary = ZestGoldPrimary,
    onPrimary = Color.Black,
    primaryContainer = ZestGoldDark,
    onPrimaryContainer = Color.White,

    // Secondary — use Gold for highlights
    secondary = ZestGoldSecondary,
    onSecondary = Color.Black,

    // Background & Surface — deep charcoal dark
    background = DarkBackground,
    onBackground = Color.White,
    surface = DarkSurface,
    onSurface = Color.White,
    surfaceVariant = DarkCard,
    onSurfaceVariant = Color(0xFFE0E0E0),   // Light grey — readable on dark
    outline = DarkBorder,
)

private val LightColorScheme = lightColorScheme(
    primary = ZestGoldPrimary,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFFFF8E1),
    onPrimaryContainer = Color(0xFF5D4037),
    secondary = ZestGoldDark,
    onSecondary = Color.White,
    background = LightBackground,
    onBackground = Color(0xFF1F1F1F),
    surface = LightSurface,
    onSurface = Color(0xFF1F1F1F),
    surfaceVariant = LightCard,
    onSurfaceVariant = Color(0xFF424242),
    outline = LightBorder,
)

/**
 * darkTheme follows the system setting unless the caller passes a value.
 */
@Composable
fun MoneyManagerTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    // collectAsState without an initial value means densityMode is a StateFlow, so its current
    // value is used on the first frame.
    val densityMode by UiDensityManager.densityMode.collectAsState()

    val colorScheme = if (darkTheme) DarkColorScheme else LightColorScheme

    val config = LocalConfiguration.current
    val currentDensity = LocalDensity.current

    // Calculate custom density scaling factor
    var scaleFactor = 0.85f // Default/Compact
    
    // The when covers every enum value, so the 0.85 default above is always replaced.
    when (densityMode) {
        DisplayDensityMode.COMPACT -> {
            scaleFactor = 0.85f
        }
        DisplayDensityMode.COMFORTABLE -> {
            scaleFactor = 1.15f
        }
        // AUTO picks bands by width in dp: below 360 gives 0.85, 360 to 389 gives 0.92, and 390 or
        // more gives 1.0; for example, a 375dp screen gets 0.92.
        DisplayDensityMode.AUTO -> {
            // Scale based on screen width
            val screenWidthDp = config.screenWidthDp
            if (screenWidthDp >= 360) {
                if (screenWidthDp < 390) {
                    scaleFactor = 0.92f // Mid-size phones
                } else {
                    scaleFactor = 1.0f  // Larger phones
                }
            } else {
                scaleFactor = 0.85f // Smaller devices
            }
        }
    }

    // Only density is multiplied; sp converts through density too, so text shrinks or grows along
    // with layout. For example, COMFORTABLE on a device with density 2.75 and fontScale 1.0
    // yields 3.1625 and 1.0.
    val customDensity = Density(
        density = currentDensity.density * scaleFactor,
        fontScale = currentDensity.fontScale
    )

    // MaterialTheme and all content are placed inside the override, so every dp and sp below uses
    // the scaled density.
    CompositionLocalProvider(LocalDensity provides customDensity) {
        MaterialTheme(
            colorScheme = colorScheme,
            content = content
        )
    }
}
