/*
 * Renders the body of one loan card: a header with the other person and a status badge, the
 * principal, repaid and remaining amounts, optional remarks, and a row of action buttons. Two
 * flags, isSettled and isLent, pick every label and colour, and isSettled always wins over isLent.
 * The buttons never change the loan directly. Repay and Delete put the loan into MutableState
 * holders owned by the caller, so whatever reads those holders does the work. Call hands off to
 * the phone dialer through the given Context.
 */
package com.belnelor.moneymanager.ui.screens.loans

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnelor.moneymanager.data.local.entity.LoanRecordEntity
import com.belnelor.moneymanager.domain.FinancialEngine
import com.belnelor.moneymanager.ui.theme.expenseRed
import com.belnelor.moneymanager.ui.theme.successGreen

/**
 * It is internal, for loanListContent's cards. Because it extends ColumnScope, it can only be
 * placed inside a Column.
 */
@Composable
internal fun ColumnScope.LoanCardContent(
    loan: LoanRecordEntity,
    isSettled: Boolean,
    isLent: Boolean,
    context: Context,
    loanToRepay: MutableState<LoanRecordEntity?>,
    loanToDelete: MutableState<LoanRecordEntity?>
) {
    Column(modifier = Modifier.padding(14.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column {
                // A settled loan shows only the name. An open loan names the direction:
                // isLent=true gives "Given to <name>" in green, and false gives "Borrowed from
                // <name>" in red.
                Text(
                    text = if (isSettled) loan.personName else if (isLent) "Given to ${loan.personName}" else "Borrowed from ${loan.personName}",
                    color = if (isSettled) MaterialTheme.colorScheme.onSurface else if (isLent) successGreen else expenseRed,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium
                )
                // isNullOrBlank hides the phone line when personPhone is null, empty or only
                // whitespace.
                if (!loan.personPhone.isNullOrBlank()) {
                    Text(
                        text = "📞 ${loan.personPhone}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            
            // The badge background is the text colour at low alpha (0.15, or grey at 0.2 when
            // settled), so the label keeps its contrast.
            Surface(
                shape = RoundedCornerShape(6.dp),
                color = if (isSettled) Color.Gray.copy(alpha = 0.2f) else if (isLent) successGreen.copy(alpha = 0.15f) else expenseRed.copy(alpha = 0.15f)
            ) {
                // isSettled is checked first, so a settled loan reads SETTLED whatever isLent
                // says.
                val statusText = if (isSettled) {
                    "SETTLED"
                } else {
                    if (isLent) "OWED TO ME" else "I OWE"
                }

                Text(
                    text = statusText,
                    modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                    fontSize = 8.sp,
                    fontWeight = FontWeight.ExtraBold,
                    color = if (isSettled) Color.Gray else if (isLent) successGreen else expenseRed
                )
            }
        }
        
        Spacer(Modifier.height(8.dp))

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Column {
                // Amounts are stored in paise and turned into rupee text by
                // FinancialEngine.formatRupees.
                Text(
                    text = "Principal: ${FinancialEngine.formatRupees(loan.principalPaise)}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp
                )
                // The Repaid line appears only once repaidPaise is above zero. A new loan with
                // nothing paid back shows only the principal.
                if (loan.repaidPaise > 0L) {
                    Text(
                        text = "Repaid: ${FinancialEngine.formatRupees(loan.repaidPaise)}",
                        color = successGreen,
                        fontSize = 12.sp
                    )
                }
            }

            Column(horizontalAlignment = Alignment.End) {
                Text(
                    text = "Remaining Due",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.sp
                )
                // The remaining amount is read from the entity as stored, not worked out here from
                // principal minus repaid.
                Text(
                    text = FinancialEngine.formatRupees(loan.remainingBalancePaise),
                    color = if (isSettled) Color.Gray else if (isLent) successGreen else expenseRed,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }

        // The 4dp spacer sits inside the condition, so no gap is left when there are no remarks.
        if (!loan.notes.isNullOrBlank()) {
            Spacer(Modifier.height(4.dp))
            Text(
                text = "Remarks: ${loan.notes}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp
            )
        }

        Spacer(Modifier.height(10.dp))

        // Loan control buttons row
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {

            // Call button, shown for open lent loans with a phone number
            if (isLent && !loan.personPhone.isNullOrBlank() && !isSettled) {
                // remember keyed on loan and context rebuilds the click lambda only when one of
                // them changes, so the onClick stays the same object across recompositions.
                TextButton(
                    onClick = remember(loan, context) {
                        {
                            // ACTION_DIAL opens the dialer with the number filled in but does not
                            // place the call. The user still has to press dial.
                            context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${loan.personPhone}")))
                        }
                    }
                ) {
                    Text("📞 Call")
                }
                Spacer(Modifier.width(4.dp))
            }

            // Repay button
            if (!isSettled) {
                // Setting loanToRepay only records which loan was chosen. Nothing is repaid until
                // something that reads this state acts on it.
                OutlinedButton(
                    onClick = remember(loan) { { loanToRepay.value = loan } },
                    shape = RoundedCornerShape(8.dp)
                ) {
                    Text("Repay")
                }
                // The gap is added only with the Repay button, so a settled card has no stray
                // space before Delete.
                Spacer(Modifier.width(8.dp))
            }

            // Delete button
            IconButton(
                onClick = remember(loan) { { loanToDelete.value = loan } },
                modifier = Modifier.size(32.dp)
            ) {
                // The delete button is shown for both open and settled loans. Like Repay, it only
                // stores the loan in loanToDelete.
                Text("🗑️", fontSize = 16.sp)
            }
        }
    }
}
