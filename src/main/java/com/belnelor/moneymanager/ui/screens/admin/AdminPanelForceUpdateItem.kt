/*
 * Renders one admin panel settings row: a two-line label on the left and a switch on the right.
 * The switch reads and writes the caller's force-update MutableState, so toggling it recomposes
 * everything else that reads that flag.
 */
package com.belnelor.moneymanager.ui.screens.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
internal fun LazyItemScope.AdminPanelForceUpdateItem(isForceUpdate: MutableState<Boolean>) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the label column all the width the switch leaves over, so long text
        // wraps instead of pushing the switch off the row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text("Mandatory / Force Update", fontWeight = FontWeight.SemiBold)
            Text(
                "User ko update karna aniwary hoga",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp
            )
        }
        // Remembered with no keys, so Switch gets the same callback instance on every
        // recomposition.
        val onCheckedChange = remember<(Boolean) -> Unit> {
            {
                isForceUpdate.value = it
            }
        }
        Switch(checked = isForceUpdate.value, onCheckedChange)
    }
}
