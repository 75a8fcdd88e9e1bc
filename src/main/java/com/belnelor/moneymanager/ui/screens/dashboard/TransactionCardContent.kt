/*
 * Renders a transaction's summary inside a confirmation card, with its colors and badge text
 * driven by a shared ConfirmFlowMode state that the caller owns. Because flowMode.value is read
 * during composition, Compose redraws this body whenever another control changes the mode, so the
 * amount color, badge color and badge text switch together. INCOME_CREDIT maps to green,
 * EXPENSE_DEBIT to red, and every other mode falls through to blue with a loan label.
 */
package com.belnelor.moneymanager.ui.screens.dashboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnelor.moneymanager.autodetect.ContactHelper
import com.belnelor.moneymanager.domain.FinancialEngine
import com.belnelor.moneymanager.domain.FinancialTransaction
import com.belnelor.moneymanager.ui.theme.ExpenseRed
import com.belnelor.moneymanager.ui.theme.InfoBlue
import com.belnelor.moneymanager.ui.theme.SuccessGreen

// Card body: amount and payee on the left, a badge for the chosen flow type on the right.
internal class TransactionCardContent(
    private val tx: FinancialTransaction,
    private val flowMode: MutableState<ConfirmFlowMode>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // SpaceBetween, together with the left column's weight of 1f, keeps the badge against the
        // right edge; the column takes all the width the badge does not need.
        Row(
            modifier = Modifier
                .padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = FinancialEngine.formatRupees(tx.amountPaise),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    color = when (flowMode.value) {
                        ConfirmFlowMode.INCOME_CREDIT -> SuccessGreen
                        ConfirmFlowMode.EXPENSE_DEBIT -> ExpenseRed
                        else -> InfoBlue
                    }
                )
                Text(
                    text = ContactHelper.cleanTransactionDisplayLabel(tx.merchantOrPayee, tx.type) ?: "Bank Alert",
                    fontSize = 12.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            Surface(
                shape = RoundedCornerShape(6.dp),
                color = when (flowMode.value) {
                    ConfirmFlowMode.INCOME_CREDIT -> SuccessGreen
                    ConfirmFlowMode.EXPENSE_DEBIT -> ExpenseRed
                    else -> InfoBlue
                }
            ) {
                Text(
                    text = when (flowMode.value) {
                        // The badge text follows the same branches as its color, so the loan mode
                        // reads as a loan.
                        ConfirmFlowMode.INCOME_CREDIT -> "💰 Income"
                        ConfirmFlowMode.EXPENSE_DEBIT -> "💸 Expense"
                        else -> "🤝 Loan"
                    },
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    color = Color.White,
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)
                )
            }
        }
    }
}
