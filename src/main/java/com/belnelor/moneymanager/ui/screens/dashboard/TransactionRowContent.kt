/*
 * Renders one transaction as a horizontal card row whose left column shows a display label and the
 * formatted amount, and whose right side holds two buttons. The instance holds the transaction,
 * context, view model and a shared selected-transaction state, and passes them into click handlers
 * built once per row and cached across recompositions. Clicking Classify routes through the
 * handler that receives `selectedTx`, so the selection is shared with whoever else reads that
 * state.
 */
package com.belnelor.moneymanager.ui.screens.dashboard

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnelor.moneymanager.autodetect.ContactHelper
import com.belnelor.moneymanager.domain.FinancialEngine
import com.belnelor.moneymanager.domain.FinancialTransaction
import com.belnelor.moneymanager.ui.theme.ZestGoldPrimary
import com.belnelor.moneymanager.ui.viewmodel.MainViewModel

// Card content for a detected transaction: label and amount on the left, action buttons on the right.
internal class TransactionRowContent(
    private val transaction: FinancialTransaction,
    private val context: Context,
    private val model: MainViewModel,
    private val selectedTx: MutableState<FinancialTransaction?>
) {
    /**
     * Declared as an operator extension on `ColumnScope`, so the caller must invoke the instance
     * from inside a Column's content lambda.
     */
    @Composable
    public operator fun ColumnScope.invoke() {
        Row(
            modifier = Modifier.fillMaxWidth().padding(all = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // `weight(1f)` gives the text column all width left after the buttons measure, so a
            // long label is clipped to one line rather than pushing the buttons off the card.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The cleaning helper takes the payee together with the type, and may return null.
                val label = ContactHelper.cleanTransactionDisplayLabel(
                    transaction.merchantOrPayee,
                    transaction.type
                )
                // A null label falls back to the fixed alert text, so the row never shows an empty
                // title.
                Text(
                    text = label ?: "Bank Payment Alert",
                    fontWeight = FontWeight.Bold,
                    fontSize = 14.sp,
                    maxLines = 1
                )
                // The amount is held in paise and only converted to display text here.
                Text(
                    text = FinancialEngine.formatRupees(transaction.amountPaise),
                    color = ZestGoldPrimary,
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 15.sp
                )
            }
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Keyed on context, transaction and model, so the handler object is rebuilt only
                // when one of those three changes.
                val onIgnore = remember(context, transaction, model) {
                    IgnoreTransaction(context, transaction, model)
                }
                TextButton(
                    onClick = onIgnore,
                    content = { Text("Ignore") },
                )
                Spacer(modifier = Modifier.width(4.dp))
                // Keyed only on the transaction; the shared selection state is captured when the
                // handler is first built.
                val onSelect = remember(transaction) {
                    SelectForClassification(transaction, selectedTx)
                }
                Button(
                    onClick = onSelect,
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = ZestGoldPrimary),
                    content = { Text("Classify") },
                )
            }
        }
    }
}
