/*
 * Binds an outlined text field to a caller-owned string state, so each keystroke goes straight
 * into that state and the caller reads the link from it there.
 */
package com.belnelor.moneymanager.ui.screens.admin

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun LazyItemScope.BroadcastUrlField(
    actionUrl: MutableState<String>,
) {
    OutlinedTextField(
        value = actionUrl.value,
        onValueChange = { actionUrl.value = it },
        label = { Text("Action Link (Optional)") },
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp)
    )
}
