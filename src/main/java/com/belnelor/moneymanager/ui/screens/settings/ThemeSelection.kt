/*
 * Shows a settings block where the user picks a dark, light or system theme. The caller passes the
 * current mode as a Compose State. Reading its value here makes the header icon and chip selection
 * recompose whenever it changes. Each chip hands its mode to ThemeManager.setThemeMode and does
 * not change local state.
 */
package com.belnelor.moneymanager.ui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.belnelor.moneymanager.ui.theme.AppThemeMode
import com.belnelor.moneymanager.ui.theme.ThemeManager
import com.belnelor.moneymanager.ui.theme.ZestGoldPrimary

/**
 * Because it is declared on ColumnScope, it can only be called from inside a Column or another
 * ColumnScope content block.
 */
@Composable
fun ColumnScope.ThemeSelection(currentTheme: State<AppThemeMode>) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Only LIGHT shows the sun icon, so DARK and SYSTEM both show the moon. The content
            // description is null, so screen readers skip the icon and rely on the title text
            // beside it.
            Icon(imageVector = if (currentTheme.value == AppThemeMode.LIGHT) Icons.Default.LightMode else Icons.Default.DarkMode, contentDescription = null, tint = ZestGoldPrimary)
            Spacer(modifier = Modifier.width(8.dp))
            Text("App Theme (डे / नाइट मोड)", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        }
        Spacer(modifier = Modifier.height(10.dp))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Each chip compares against a different enum value, so at most one chip is selected
            // at a time. Clicking the chip that is already selected still calls setThemeMode with
            // the same mode. Selected chips get a gold background with a black label.
            androidx.compose.material3.FilterChip(selected = currentTheme.value == AppThemeMode.DARK, onClick = { ThemeManager.setThemeMode(AppThemeMode.DARK) }, label = { Text("नाइट / Dark") }, colors = androidx.compose.material3.FilterChipDefaults.filterChipColors(selectedContainerColor = ZestGoldPrimary, selectedLabelColor = Color.Black))
            androidx.compose.material3.FilterChip(selected = currentTheme.value == AppThemeMode.LIGHT, onClick = { ThemeManager.setThemeMode(AppThemeMode.LIGHT) }, label = { Text("लाइट / Light") }, colors = androidx.compose.material3.FilterChipDefaults.filterChipColors(selectedContainerColor = ZestGoldPrimary, selectedLabelColor = Color.Black))
            androidx.compose.material3.FilterChip(selected = currentTheme.value == AppThemeMode.SYSTEM, onClick = { ThemeManager.setThemeMode(AppThemeMode.SYSTEM) }, label = { Text("सिस्टम / Auto") }, colors = androidx.compose.material3.FilterChipDefaults.filterChipColors(selectedContainerColor = ZestGoldPrimary, selectedLabelColor = Color.Black))
        }
    }
}
