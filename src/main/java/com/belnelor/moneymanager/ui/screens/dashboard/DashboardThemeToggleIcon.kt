/*
 * Draws the day/dark toggle as a 24 dp gold icon, picking its image from the current theme mode.
 */
package com.belnelor.moneymanager.ui.screens.dashboard

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belnelor.moneymanager.ui.theme.AppThemeMode
import com.belnelor.moneymanager.ui.theme.zestGoldPrimary

/**
 * Reading themeMode.value here makes the icon recompose when the mode changes; any mode other than
 * LIGHT shows the light-mode icon.
 */
@Composable
fun DashboardThemeToggleIcon(themeMode: State<AppThemeMode>) {
    // Shows the icon of the mode the toggle switches to
    Icon(
        imageVector = if (themeMode.value == AppThemeMode.LIGHT) Icons.Default.DarkMode else Icons.Default.LightMode,
        contentDescription = "Toggle Day / Dark Mode",
        modifier = Modifier.size(24.dp),
        tint = zestGoldPrimary
    )
}
