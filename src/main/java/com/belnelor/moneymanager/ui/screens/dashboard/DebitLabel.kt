/*
 * Draws the text for the debit choice of a flow-type selector. Its color comes from the shared
 * ConfirmFlowMode state, so the label recomposes whenever that mode changes.
 */
package com.belnelor.moneymanager.ui.screens.dashboard

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class DebitLabel(private val flowMode: MutableState<ConfirmFlowMode>) {
    @Composable
    operator fun invoke() {
        Text(
            text = "\uD83D\uDD34 Debit (खर्च)",
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            color = if (flowMode.value == ConfirmFlowMode.EXPENSE_DEBIT) Color.White else MaterialTheme.colorScheme.onSurface,
            modifier = Modifier.padding(vertical = 8.dp),
            textAlign = TextAlign.Center
        )
    }
}
