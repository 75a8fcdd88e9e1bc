/*
 * Binds a full-width outlined text field for the secret key to a string state held by the caller,
 * which receives every edit exactly as typed.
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
internal fun LazyItemScope.SecretKeyField(secretKey: MutableState<String>) {
    OutlinedTextField(
        value = secretKey.value,
        onValueChange = { secretKey.value = it },
        label = { Text("Secret Key") },
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp)
    )
}
