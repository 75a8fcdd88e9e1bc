/*
 * Edits a UPI VPA string in a rounded, full-width outlined text field whose text lives in state
 * the caller supplies and keeps.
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
internal fun LazyItemScope.UpiVpaField(upiVpa: MutableState<String>) {
    OutlinedTextField(
        value = upiVpa.value,
        onValueChange = { upiVpa.value = it },
        label = { Text("UPI VPA") },
        placeholder = { Text("merchant@ybl") },
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp)
    )
}
