/*
 * The dashboard's small actions: the broadcast button's label, the SMS inbox sync behind the
 * detected-transactions header with its label, and the two handlers of a detected transaction's
 * row ("Ignore" discards it through the view model, "Classify" opens the classification dialog).
 */
package com.belnelor.moneymanager.ui.screens.dashboard

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belnelor.moneymanager.autodetect.SmsSyncHelper
import com.belnelor.moneymanager.domain.FinancialTransaction
import com.belnelor.moneymanager.network.BroadcastResponse
import com.belnelor.moneymanager.ui.viewmodel.MainViewModel

// The label of the broadcast's link button; the link itself is opened by BroadcastCardContent.
@Composable
fun RowScope.ActionButtonContent(broadcast: BroadcastResponse) {
    Icon(Icons.AutoMirrored.Filled.OpenInNew, contentDescription = null, modifier = Modifier.size(16.dp))
    Spacer(Modifier.width(6.dp))
    Text("Open Link")
}

// Scans the SMS inbox for bank alerts, then lowers the flag the sync button raised.
suspend fun syncSmsTransactions(context: Context, isSyncingSms: MutableState<Boolean>) {
    try {
        SmsSyncHelper.syncRecentBankSms(context)
    } finally {
        isSyncingSms.value = false
    }
}

@Composable
fun RowScope.DetectedTransactionsActionLabel(isSyncingSms: MutableState<Boolean>) {
    Text(if (isSyncingSms.value) "Syncing..." else "Sync SMS")
}

// "Ignore": deletes the detection; deleteTransaction remembers the discard so a later sync skips it.
internal class IgnoreTransaction(
    private val context: Context,
    private val transaction: FinancialTransaction,
    private val model: MainViewModel
) : () -> Unit {
    override fun invoke() {
        model.deleteTransaction(transaction.id)
        Toast.makeText(context, "Transaction ignored", Toast.LENGTH_SHORT).show()
    }
}

// "Classify": selecting the transaction opens the dashboard's classification dialog.
internal class SelectForClassification(
    private val transaction: FinancialTransaction,
    private val selectedTx: MutableState<FinancialTransaction?>
) : () -> Unit {
    override fun invoke() {
        selectedTx.value = transaction
    }
}
