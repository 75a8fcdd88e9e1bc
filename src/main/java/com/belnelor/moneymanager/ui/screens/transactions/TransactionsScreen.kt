/*
 * The Transactions tab: filter tabs, a search over payee, notes and category, and the list newest
 * first. "Needs Category" lists the pending queue instead of the ledger. A tap opens
 * EditTransactionDialog, whose save and delete go through the view model.
 */
package com.belnelor.moneymanager.ui.screens.transactions

import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.belnelor.moneymanager.domain.FinancialEngine
import com.belnelor.moneymanager.domain.FinancialTransaction
import com.belnelor.moneymanager.domain.model.DetectionStatus
import com.belnelor.moneymanager.domain.model.TransactionType
import com.belnelor.moneymanager.ui.i18n.LanguageManager
import com.belnelor.moneymanager.ui.theme.ExpenseRed
import com.belnelor.moneymanager.ui.theme.SuccessGreen
import com.belnelor.moneymanager.ui.viewmodel.MainViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The screen reads five view model flows as state, so the list, the account names and the dialog's
 * options recompose when stored data changes. Filtering, search and sorting run again on every
 * composition from the current tab and query. A non-null editingTx puts EditTransactionDialog over
 * the screen.
 */
@Composable
fun TransactionsScreen(viewModel: MainViewModel) {
    val allTransactions by viewModel.allTransactions.collectAsState()
    val pendingTx by viewModel.pendingClassification.collectAsState()
    val accounts by viewModel.activeAccounts.collectAsState()
    val categories by viewModel.activeCategories.collectAsState()
    val incomeSources by viewModel.incomeSources.collectAsState()
    val context = LocalContext.current

    // These three values are remembered, not saved, so the tab, the search text and an open dialog
    // reset when the screen leaves composition.
    var selectedTab by remember { mutableStateOf(TransactionFilterTab.ALL) }
    var query by remember { mutableStateOf("") }
    var editingTx by remember { mutableStateOf<FinancialTransaction?>(null) }

    // The PENDING tab takes pendingTx as is and skips the type filter; every other tab filters
    // allTransactions by type. A CREDIT_CARD_PURCHASE appears under both Expense and Card, while a
    // type named in no branch, such as REVERSAL, shows only under tabs that reach else. The search
    // then trims the query before matching and ignores case, so " rent " matches "Rent"; a null
    // field never matches.
    val shown = (if (selectedTab == TransactionFilterTab.PENDING) pendingTx else allTransactions.filter {
        when (selectedTab) {
            TransactionFilterTab.EXPENSE -> it.type == TransactionType.EXPENSE || it.type == TransactionType.CREDIT_CARD_PURCHASE
            TransactionFilterTab.INCOME -> it.type == TransactionType.INCOME || it.type == TransactionType.REFUND
            TransactionFilterTab.TRANSFER -> it.type == TransactionType.TRANSFER
            TransactionFilterTab.CARD -> it.type == TransactionType.CREDIT_CARD_PURCHASE || it.type == TransactionType.CREDIT_CARD_PAYMENT
            else -> true
        }
    }).filter { tx ->
        query.isBlank() || listOf(tx.merchantOrPayee, tx.notes, tx.categoryName).any { it?.contains(query.trim(), ignoreCase = true) == true }
    }.sortedByDescending { it.dateMillis }

    Column(Modifier.fillMaxSize()) {
        // The tab row is indexed by ordinal and built from entries, so the tabs appear in the
        // enum's declaration order and the highlight follows it.
        ScrollableTabRow(selectedTabIndex = selectedTab.ordinal, edgePadding = 8.dp) {
            TransactionFilterTab.entries.forEach { tab ->
                Tab(selected = tab == selectedTab, onClick = { selectedTab = tab }, text = { Text(tab.title) })
            }
        }
        OutlinedTextField(
            value = query, onValueChange = { query = it }, singleLine = true,
            placeholder = { Text(LanguageManager.str("search_hint")) },
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)
        )
        LazyColumn(contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 90.dp)) {
            // Items are keyed by transaction id. LazyColumn throws on duplicate keys, so ids in
            // shown must be unique. If the account is not among the active accounts, its raw id is
            // shown in place of a name.
            items(shown, key = { it.id }) { tx ->
                val account = accounts.find { it.id == tx.accountId }?.name ?: tx.accountId
                Card(Modifier.fillMaxWidth().padding(vertical = 4.dp).clickable { editingTx = tx }) {
                    Row(Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                        Column(Modifier.weight(1f)) {
                            // The title falls back from payee, to category name, to income source
                            // name, and finally to the type's display name.
                            Text(tx.merchantOrPayee ?: tx.categoryName ?: tx.incomeSourceName ?: tx.type.displayName, fontWeight = FontWeight.SemiBold)
                            // Dates use English month names whatever the device locale.
                            // listOfNotNull drops any null part, so the line has no empty segment
                            // when there is no category or source.
                            Text(
                                listOfNotNull(SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).format(Date(tx.dateMillis)), account,
                                    tx.categoryName ?: tx.incomeSourceName).joinToString(" \u2022 "),
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                        // Only INCOME and REFUND are drawn green; every other type, transfers
                        // included, is drawn red.
                        val isIn = tx.type == TransactionType.INCOME || tx.type == TransactionType.REFUND
                        Text(FinancialEngine.formatRupees(tx.amountPaise), fontWeight = FontWeight.Bold, color = if (isIn) SuccessGreen else ExpenseRed)
                    }
                }
            }
        }
    }

    // Saving or deleting clears editingTx, which removes the dialog. The toasts follow the view
    // model calls without waiting for or checking any result.
    editingTx?.let { tx ->
        EditTransactionDialog(
            transaction = tx,
            categories = categories,
            incomeSources = incomeSources,
            accounts = accounts,
            onDismiss = { editingTx = null },
            onConfirm = { upd ->
                // A pending row is classified, as the dashboard's Classify does, so it leaves the queue.
                if (upd.detectionStatus == DetectionStatus.PENDING_CLASSIFICATION) viewModel.classifyPendingTransaction(
                    upd.id, upd.categoryId, upd.categoryName, upd.accountId,
                    incomeSourceId = upd.incomeSourceId, incomeSourceName = upd.incomeSourceName, notes = upd.notes
                ) else viewModel.updateTransaction(upd)
                Toast.makeText(context, "Transaction updated successfully", Toast.LENGTH_SHORT).show()
                editingTx = null
            },
            onDelete = { txToDelete ->
                viewModel.deleteTransaction(txToDelete.id)
                Toast.makeText(context, "Transaction deleted", Toast.LENGTH_SHORT).show()
                editingTx = null
            }
        )
    }
}
