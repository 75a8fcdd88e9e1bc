/*
 * Draws the header of a detected-transactions card inside the caller's column: a title with the
 * pending-transaction count, a sync button and a short hint line. The button and its label share
 * one caller-owned MutableState flag. The click sets the flag and then launches
 * syncSmsTransactions in the caller's coroutine scope. The flag blocks repeat taps and drives what
 * the label shows.
 */
package com.belnelor.moneymanager.ui.screens.dashboard

import android.content.Context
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NotificationImportant
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnelor.moneymanager.domain.FinancialTransaction
import com.belnelor.moneymanager.ui.theme.warningOrange
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Only the size of uniquePendingTx is read. The caller keeps ownership of isSyncingSms, so the
 * sync state outlives this composable's recompositions.
 */
@Composable
internal fun ColumnScope.DetectedTransactionsContent(
    coroutineScope: CoroutineScope,
    context: Context,
    uniquePendingTx: List<FinancialTransaction>,
    isSyncingSms: MutableState<Boolean>
) {
    Column(modifier = Modifier.padding(14.dp)) {
                    // Header
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Default.NotificationImportant, contentDescription = null, modifier = Modifier.size(24.dp), tint = warningOrange)
                            Spacer(modifier = Modifier.width(8.dp))
                            // The count comes straight from the list size, so three pending items
                            // show "(3)". An empty list still renders and shows "(0)".
                            Text("🔔 Detected Transactions (${uniquePendingTx.size})", color = MaterialTheme.colorScheme.onSurface, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                        }
                        TextButton(
                            onClick = {
                                // Ignore taps while a sync is already running
                                if (!isSyncingSms.value) {
                                    // The flag is set synchronously, before the coroutine is
                                    // launched. A second tap arriving before the coroutine runs
                                    // already sees true and is ignored. Nothing in this function
                                    // sets the flag back to false; syncSmsTransactions receives
                                    // the same state object.
                                    isSyncingSms.value = true
                                    // The sync runs in the supplied scope, so it is cancelled
                                    // together with that scope.
                                    coroutineScope.launch {
                                        syncSmsTransactions(context, isSyncingSms)
                                    }
                                }
                            }
                        ) {
                            // The label reads the same state as the click guard, so it recomposes
                            // when a sync starts.
                            DetectedTransactionsActionLabel(isSyncingSms)
                        }
                    }
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        "Bank SMS / UPI se naye लेनदेन detect hue hain. Ledger me add karne ke liye Confirm karein ya Discard karein.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
    }
}
