/*
 * Draws the text for the credit choice of a flow-type selector. Reading flowMode.value during
 * composition ties its color to the shared ConfirmFlowMode state.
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

internal class CreditLabel(
    private val flowMode: MutableState<ConfirmFlowMode>,
) {
    @Composable
    operator fun invoke() {
        Text(text = "\uD83D\uDFE2 Credit (आय)",
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            color = when (flowMode.value) {
                // The text is black only while INCOME_CREDIT is the current mode, whereas the
                // debit label turns white for its own mode; all other modes use the theme's
                // onSurface color.
                ConfirmFlowMode.INCOME_CREDIT -> Color.Black
                else -> MaterialTheme.colorScheme.onSurface
            },
            modifier = Modifier.padding(vertical = 8.dp),
            textAlign = TextAlign.Center)
    }
}
