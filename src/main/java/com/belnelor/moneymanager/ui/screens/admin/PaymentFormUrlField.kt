/*
 * Edits a payment page link in a full-width, rounded outlined text field. The text lives in state
 * that the caller owns and reads back, so the typed value stays available after this item leaves
 * the lazy list.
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
internal fun LazyItemScope.PaymentFormUrlField(paymentFormUrl: MutableState<String>) {
    OutlinedTextField(
        value = paymentFormUrl.value,
        onValueChange = { paymentFormUrl.value = it },
        label = { Text("Cashfree Checkout URL") },
        placeholder = { Text("Link to your Cashfree payment page...") },
        supportingText = { Text("Share this URL with staff for payment collection.") },
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp)
    )
}
