/*
 * Edits the webhook address in a full-width outlined text field that reads and writes a string
 * state owned by the caller. The field accepts any text and never checks that it forms a valid
 * URL.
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
internal fun LazyItemScope.WebhookUrlField(webhookUrl: MutableState<String>) {
    OutlinedTextField(
        value = webhookUrl.value,
        onValueChange = { webhookUrl.value = it },
        label = { Text("Cashfree Webhook URL") },
        placeholder = { Text("https://your-server.com/cashfree-webhook") },
        supportingText = { Text("Configure this URL in your Cashfree dashboard for payment notifications.") },
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp)
    )
}
