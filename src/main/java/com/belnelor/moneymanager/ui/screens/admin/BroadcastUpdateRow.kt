/*
 * Shows a labelled switch that marks a broadcast as an app update notice, reading and writing a
 * caller-owned Boolean state. The receiver means it can only be called inside a lazy list item.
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

@Composable
fun LazyItemScope.BroadcastUpdateRow(
    isUpdate: MutableState<Boolean>,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1 gives the two text lines all the width the switch leaves, which pushes the
        // switch to the far right.
        Column(modifier = Modifier.weight(1f)) {
            Text("App Update Notice", fontWeight = FontWeight.SemiBold)
            Text(
                "Mark as new version update",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp
            )
        }
        Switch(
            checked = isUpdate.value,
            onCheckedChange = { isUpdate.value = it }
        )
    }
}
