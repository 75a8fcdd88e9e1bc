/*
 * Shows one credit card at a time. It picks the card from the active accounts, takes that card's
 * summary from the dashboard snapshot, and takes its own transactions from the full transaction
 * list. These feed an overview, usage, statement and purchases/payments tab list inside a lazy
 * column. Every input is state collected from MainViewModel flows, so any new emission recomposes
 * the screen and reruns the filters. Remembered local state holds the selected card, dropdown, tab
 * and open dialog, and both edit dialogs send their changes back through the view model.
 */
package com.belnelor.moneymanager.ui.screens.credit_cards

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.List
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnelor.moneymanager.domain.FinancialTransaction
import com.belnelor.moneymanager.domain.model.AccountType
import com.belnelor.moneymanager.domain.model.TransactionType
import com.belnelor.moneymanager.ui.screens.accounts.EditAccountDialog
import com.belnelor.moneymanager.ui.screens.transactions.EditTransactionDialog
import com.belnelor.moneymanager.ui.viewmodel.MainViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Needs no arguments beyond the view model and two navigation callbacks; going back and opening
 * bill payment are both handed to the caller.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CreditCardDashboardScreen(
    viewModel: MainViewModel,
    onNavigateBack: () -> Unit,
    onNavigateToPayBill: () -> Unit
) {
    // The snapshot only supplies per-card summaries here; the transaction lists further down are
    // rebuilt from allTransactions on every recomposition.
    val snapshot by viewModel.dashboardSnapshot.collectAsState()
    val accounts by viewModel.activeAccounts.collectAsState()
    val categories by viewModel.activeCategories.collectAsState()
    val incomeSources by viewModel.incomeSources.collectAsState()
    val allTransactions by viewModel.allTransactions.collectAsState()
    // Context is kept for the toasts.
    val context = LocalContext.current

    val creditCards = accounts.filter { it.accountType == AccountType.CREDIT_CARD }
    // Keyed on the cards' ids, so editing a card keeps the selection. Adding or removing a card
    // resets the selection to the first card, or to null when none remain.
    var selectedCcAccountId by remember(creditCards.map { it.id }) { mutableStateOf<String?>(creditCards.firstOrNull()?.id) }
    var cardDropdownExpanded by remember { mutableStateOf(false) }

    // Not keyed on the card, so the chosen tab stays the same when the user switches cards.
    var selectedTab by remember { mutableStateOf(CreditCardDetailTab.PURCHASES) }
    var showEditCardDialog by remember { mutableStateOf(false) }
    // A non-null value opens the transaction dialog; rows in both tabs receive it and set it on
    // tap.
    var editingTx by remember { mutableStateOf<FinancialTransaction?>(null) }

    // Selected card resources
    val selCard = creditCards.find { it.id == selectedCcAccountId }
    // Null when the snapshot has no entry for this card; the detail section below then falls back
    // to the card's own limit and to zeros.
    val summary = snapshot.creditCardSummaries.find { it.accountId == selectedCcAccountId }

    // Filter card-specific transactions
    val cardPurchases = allTransactions.filter { it.accountId == selectedCcAccountId && (it.type == TransactionType.CREDIT_CARD_PURCHASE || it.type == TransactionType.EXPENSE) }
    // Purchases match on the card as source account with either purchase or expense type. Payments
    // match on the card as destination account, so a payment from a bank account into this card
    // appears here.
    val cardPayments = allTransactions.filter { it.toAccountId == selectedCcAccountId && it.type == TransactionType.CREDIT_CARD_PAYMENT }

    Scaffold(
        topBar = {
            TopAppBar(
                navigationIcon = {
                    com.belnelor.moneymanager.ui.components.BackNavigationIcon(onNavigateBack)
                },
                title = { },
                actions = {
                    if (selCard != null) {
                        // Shown only when a card is selected, while the edit button stays visible
                        // but is disabled with no card.
                        Button(
                            onClick = onNavigateToPayBill,
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Color(0xFF03DAC6),
                                contentColor = Color.Black
                            ),
                            shape = MaterialTheme.shapes.small,
                            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
                            modifier = Modifier.padding(end = 8.dp).height(36.dp)
                        ) {
                            Text("Pay Bill", fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                    IconButton(onClick = { showEditCardDialog = true }, enabled = selCard != null) {
                        Icon(Icons.Default.Edit, contentDescription = "Edit Credit Card Details")
                    }

                }
            )
        }
    ) { pad ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(pad).padding(horizontal = 16.dp),
            contentPadding = PaddingValues(top = 10.dp, bottom = 90.dp)
        ) {
            // 1. Hero Cards Multi-Card Switcher
            if (creditCards.isNotEmpty()) {
                // Clicking anywhere on the card opens the dropdown, which is placed inside the
                // Card so it anchors to it.
                item {
                    Card(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp).clickable { cardDropdownExpanded = true },
                        shape = MaterialTheme.shapes.medium,
                        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
                    ) {
                        Row(
                            modifier = Modifier.padding(12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(Icons.Default.List, contentDescription = "Select Question Card")
                            Spacer(modifier = Modifier.width(8.dp))
                            Text("Selected Credit Card", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                            // The weighted spacer pushes the card name and arrow to the end of the
                            // row.
                            Spacer(modifier = Modifier.weight(1f))
                            // Shows "None" when the remembered id no longer matches any card.
                            Text(selCard?.name ?: "None", style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.SemiBold)

                            Icon(Icons.Default.ArrowDropDown, contentDescription = null)
                        }

                        DropdownMenu(expanded = cardDropdownExpanded, onDismissRequest = { cardDropdownExpanded = false }) {
                            // Choosing an entry only changes the selected id; the summary, filters
                            // and detail items all follow from it on the next recomposition.
                            creditCards.forEach { cc ->
                                DropdownMenuItem(
                                    text = { Text(cc.name) },
                                    onClick = {
                                        selectedCcAccountId = cc.id
                                        cardDropdownExpanded = false
                                    }
                                )
                            }
                        }
                    }
                }
            } else {
                // Only the empty-state text is emitted here, and the detail section stays absent
                // because selCard is then null.
                item { Text("No credit cards added yet.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(vertical = 10.dp)) }
            }

            // Skipped when no card matches the selected id, so none of the overview, usage,
            // statement or tab items appear.
            if (selCard != null) {
                val billedOutstanding = summary?.currentOutstandingPaise ?: 0L
                // Without a summary the available amount equals the full limit. For example, a
                // 5,000,000 paise limit shows 5,000,000 available and 0 outstanding.
                val availableLimit = summary?.availableCreditPaise ?: selCard.creditLimitPaise
                val totalLimit = selCard.creditLimitPaise
                val totalPurchases = summary?.totalPurchasesPaise ?: 0L
                val totalPaid = summary?.totalPaymentsPaise ?: 0L
                
                // A card with no billing day shows 15 and one with no due day shows 5; these
                // values are for display only and are not saved back to the card.
                val billingCycleDay = selCard.billingDayOfMonth ?: 15
                val dueDay = selCard.dueDayOfMonth ?: 5
                // Formats the time as day, short English month and four-digit year. The fixed
                // locale keeps month names in English whatever the device language is.
                val lastPaid = summary?.lastPaymentDateMillis?.let { SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).format(Date(it)) } ?: "No payments recorded yet"

                item {
                    CreditCardOverview(
                        outstanding = billedOutstanding,
                        available = availableLimit,
                        limit = totalLimit,
                        onSetLimit = { showEditCardDialog = true }
                    )
                }

                // 2. Credit Usage & Analytics
                item {
                    CreditCardUsage(totalPurchases, totalPaid)
                }

                // 3. Statement & Due Date
                item {
                    CreditCardStatement(billingCycleDay, dueDay, lastPaid)
                }

                // 4. Immediate Purchase/Payment Tabs
                item {
                    // Both lists go to the tabs and the callback replaces the selected tab; which
                    // rows follow below depends only on selectedTab.
                    CreditCardTabs(selectedTab, cardPurchases, cardPayments) { selectedTab = it }
                }

                if (selectedTab == CreditCardDetailTab.PURCHASES) {
                    if (cardPurchases.isEmpty()) {
                        item { Text("No purchases recorded on this card.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(vertical = 10.dp)) }
                    } else {
                        // Rows are keyed by transaction id, so ids must be unique within the list,
                        // since LazyColumn rejects duplicate keys.
                        items(cardPurchases, key = { it.id }) { tx ->
                            CreditCardTransactionItem(tx, editingTx) { editingTx = it }
                        }
                    }
                } else {
                    if (cardPayments.isEmpty()) {
                        item { Text("No repayment or statement payments recorded.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(vertical = 10.dp)) }
                    } else {
                        // Unlike purchase rows, payment rows also receive the account list.
                        items(cardPayments, key = { it.id }) { tx ->
                            CreditCardTransactionItem(tx, editingTx, accounts) { editingTx = it }
                        }
                    }
                }
            }
        }
    }

    // --- Dialogues ---
    if (showEditCardDialog && selCard != null) {
        // Drawn after the Scaffold and only while a card is selected. On confirm it saves the
        // updated account through the view model, shows a toast and closes.
        EditAccountDialog(
            account = selCard,
            summary = summary,
            onDismiss = { showEditCardDialog = false },
            onConfirm = { upd ->
                viewModel.updateAccount(upd)
                android.widget.Toast.makeText(context, "Credit card '${upd.name}' updated", android.widget.Toast.LENGTH_SHORT).show()
                showEditCardDialog = false
            }
        )
    }

    // Delete removes it by id; viewModel.deleteTransaction also records it with
    // DiscardedTransactionManager. Confirm and delete both clear editingTx, which closes the dialog.
    editingTx?.let { tx ->
        EditTransactionDialog(
            transaction = tx,
            categories = categories,
            incomeSources = incomeSources,
            accounts = accounts,
            onDismiss = { editingTx = null },
            onConfirm = { upd ->
                viewModel.updateTransaction(upd)
                android.widget.Toast.makeText(context, "Transaction updated successfully", android.widget.Toast.LENGTH_SHORT).show()
                editingTx = null
            },
            onDelete = { txToDelete ->
                viewModel.deleteTransaction(txToDelete.id)
                android.widget.Toast.makeText(context, "Transaction deleted", android.widget.Toast.LENGTH_SHORT).show()
                editingTx = null
            }
        )
    }
}

