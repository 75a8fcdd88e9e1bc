/*
 * Renders one detected transaction as a row: a weighted column with its cleaned label (or "Bank
 * Alert" when cleaning yields null) and its rupee-formatted amount, then two buttons whose click
 * handlers are built from the transaction. The "Ignore" handler is made with the view model, while
 * the "Classify" handler is made with the shared selection state, so the caller owns that state
 * and whatever reads it.
 */
package com.belnelor.moneymanager.ui.screens.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.belnelor.moneymanager.autodetect.ContactHelper
import com.belnelor.moneymanager.domain.FinancialEngine
import com.belnelor.moneymanager.domain.FinancialTransaction
import com.belnelor.moneymanager.ui.theme.ZestGoldPrimary
import com.belnelor.moneymanager.ui.viewmodel.MainViewModel

// Card body for a detected transaction: label and amount on the left, actions on the right.
@Composable
internal fun ColumnScope.UnclassifiedTransactionContent(
    tx: FinancialTransaction,
    viewModel: MainViewModel,
    selectedTxToClassify: MutableState<FinancialTransaction?>,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column all leftover width, so the button row keeps its natural
        // size at the right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                ContactHelper.cleanTransactionDisplayLabel(tx.merchantOrPayee, tx.type) ?: "Bank Alert",
                fontWeight = FontWeight.Bold,
            )
            Text(
                FinancialEngine.formatRupees(tx.amountPaise),
                color = ZestGoldPrimary,
                fontWeight = FontWeight.SemiBold,
            )
        }
        Row {
            // Keyed on viewModel and tx, so the handler is rebuilt only when either changes, not
            // on every recomposition.
            val onIgnoreClick = remember(viewModel, tx) { UnclassifiedTransactionIgnore(viewModel, tx) }
            TextButton(onClick = onIgnoreClick) {
                Text("Ignore")
            }
            // Keyed only on tx, and the MutableState object is captured as the same instance the
            // caller holds, so writes through it reach the caller's state.
            val onClassifyClick = remember(tx) { UnclassifiedTransactionClassify(tx, selectedTxToClassify) }
            Button(
                onClick = onClassifyClick,
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(containerColor = ZestGoldPrimary),
            ) {
                Text("Classify")
            }
        }
    }
}
