/*
 * Renders one lazy-list row with a bold title, a smaller muted subtitle and a switch bound to a
 * Boolean state holder passed in by the caller. The switch both reads and writes that holder, so
 * the caller sees every toggle and recomposes from it.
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal class AutoActivateItem(private val autoActivate: MutableState<Boolean>) {
    @Composable
    fun LazyItemScope.Content() {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            // Weight 1f gives the text column all width left after the switch, so a long subtitle
            // wraps instead of pushing the switch out of the row.
            Column(modifier = Modifier.weight(1f)) {
                Text("Auto Activate Plan After Payment", fontWeight = FontWeight.SemiBold)
                Text(
                    text = "Customer payment ke turant baad plan activate karein",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.sp
                )
            }
            // The new value goes straight into the shared holder; no local copy is kept.
            Switch(
                checked = autoActivate.value,
                onCheckedChange = { autoActivate.value = it }
            )
        }
    }
}
