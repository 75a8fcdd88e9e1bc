/*
 * Binds a full-width outlined text field, labelled as an App Id, to a string state owned by the
 * caller, with no placeholder or helper text.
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
internal fun LazyItemScope.AppIdField(appId: MutableState<String>) {
    OutlinedTextField(
        value = appId.value,
        onValueChange = { appId.value = it },
        label = { Text("App Id") },
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp)
    )
}
