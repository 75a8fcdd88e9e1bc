/*
 * The blocks of the credit-card dashboard: the gold overview card (outstanding, available, limit),
 * usage, statement days, the purchases/payments tabs and one transaction row. Amounts arrive in
 * paise and are shown through FinancialEngine.formatRupees; labels come from LanguageManager.
 */
package com.belnelor.moneymanager.ui.screens.credit_cards

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.belnelor.moneymanager.domain.Account
import com.belnelor.moneymanager.domain.FinancialEngine
import com.belnelor.moneymanager.domain.FinancialTransaction
import com.belnelor.moneymanager.domain.model.TransactionType
import com.belnelor.moneymanager.ui.i18n.LanguageManager
import com.belnelor.moneymanager.ui.theme.ExpenseRed
import com.belnelor.moneymanager.ui.theme.SuccessGreen
import com.belnelor.moneymanager.ui.theme.ZestGoldDark
import com.belnelor.moneymanager.ui.theme.ZestGoldPrimary
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * One label/value line: the label is left-aligned, and the amount, given in paise, is formatted by
 * FinancialEngine.formatRupees and right-aligned.
 */
@Composable
private fun AmountLine(label: String, paise: Long) {
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // The amount is formatted as passed, with no sign or colour applied here.
        Text(FinancialEngine.formatRupees(paise), fontWeight = FontWeight.Bold)
    }
}

// The gold card of CreditCardSummaryItem; "Set Limit" hands over to the caller's edit dialog.
@Composable
fun CreditCardOverview(outstanding: Long, available: Long, limit: Long, onSetLimit: () -> Unit) {
    // Wraps the shared overview content in a gold-tinted card at 25% alpha.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = ZestGoldDark.copy(alpha = 0.25f))
    ) { CreditCardOverviewContent(outstanding, available, limit, onSetLimit) }
    // Adds 14dp below the card itself, so callers need no extra spacing.
    Spacer(modifier = Modifier.height(14.dp))
}

/**
 * Shared by CreditCardOverview and CreditCardSummaryCardContent, so both show the same three
 * amounts and the same "Set Limit" button.
 */
@Composable
private fun CreditCardOverviewContent(outstanding: Long, available: Long, limit: Long, onSetLimit: () -> Unit) {
    // Rows top to bottom: due, available, limit. Each label is looked up in LanguageManager at
    // composition.
    Column(Modifier.padding(16.dp)) {
        AmountLine(LanguageManager.str("cc_due"), outstanding)
        AmountLine(LanguageManager.str("cc_available"), available)
        AmountLine(LanguageManager.str("cc_limit"), limit)
        // Only calls onSetLimit; the limit itself is changed wherever the caller handles it.
        TextButton(onClick = onSetLimit) { Text("Set Limit", color = ZestGoldPrimary) }
    }
}

/**
 * Lets a Card's column scope reuse the overview content. "Set Limit" only sets showEditCardDialog
 * to true, and the ColumnScope receiver is not used.
 */
@Composable
internal fun ColumnScope.CreditCardSummaryCardContent(
    outstandingPaise: Long,
    availableLimitPaise: Long,
    totalLimitPaise: Long,
    showEditCardDialog: MutableState<Boolean>,
) = CreditCardOverviewContent(outstandingPaise, availableLimitPaise, totalLimitPaise) { showEditCardDialog.value = true }

/**
 * Two amounts in paise, shown through AmountLine in a card with 14dp bottom padding.
 */
@Composable
fun CreditCardUsage(totalPurchases: Long, totalPaid: Long) {
    Card(Modifier.fillMaxWidth().padding(bottom = 14.dp)) {
        Column(Modifier.padding(16.dp)) {
            // Purchases and payments are shown as given; no difference or balance is computed
            // here.
            AmountLine(LanguageManager.str("cc_till_date_exp"), totalPurchases)
            AmountLine(LanguageManager.str("cc_payments_received"), totalPaid)
        }
    }
}

/**
 * The two days are shown as bare numbers, and lastPaid is shown exactly as passed.
 */
@Composable
fun CreditCardStatement(billingCycleDay: Int, dueDay: Int, lastPaid: String) {
    Card(Modifier.fillMaxWidth().padding(bottom = 14.dp)) {
        Column(Modifier.padding(16.dp)) {
            // Pairs each LanguageManager key with its value, so the three rows share one layout.
            listOf("statement_date" to "$billingCycleDay", "due_date" to "$dueDay", "last_payment_date" to lastPaid).forEach { (key, value) ->
                Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                    Text(LanguageManager.str(key), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Text(value, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}

@Composable
fun CreditCardTabs(
    selected: CreditCardDetailTab,
    purchases: List<FinancialTransaction>,
    payments: List<FinancialTransaction>,
    onSelect: (CreditCardDetailTab) -> Unit
) {
    // selectedTabIndex is the enum ordinal, so the order of CreditCardDetailTab entries must match
    // the order the tabs are drawn in.
    TabRow(selectedTabIndex = selected.ordinal, modifier = Modifier.padding(bottom = 8.dp)) {
        // One Tab per enum entry; a tap only reports the tab through onSelect, and the caller
        // decides what is selected.
        CreditCardDetailTab.entries.forEach { tab ->
            val count = if (tab == CreditCardDetailTab.PURCHASES) purchases.size else payments.size
            // The count is purchases.size for PURCHASES and payments.size for any other tab. The
            // label reads as the tab title followed by the count in brackets.
            Tab(selected = tab == selected, onClick = { onSelect(tab) }, text = { Text("${tab.title} ($count)") })
        }
    }
}

// Purchases show in red, payments in green with the account they came from; the row being edited
// is tinted.
@Composable
fun CreditCardTransactionItem(
    tx: FinancialTransaction,
    editingTx: FinancialTransaction?,
    accounts: List<Account> = emptyList(),
    onClick: (FinancialTransaction) -> Unit
) {
    // The paying account's name, or null when accounts is empty (the default) or holds no matching
    // id; null drops the "•" suffix from the date line.
    val from = accounts.find { it.id == tx.accountId }?.name
    // The whole card is clickable and reports the transaction. It is tinted only when editingTx
    // has the same id as this row.
    Card(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp).clickable { onClick(tx) },
        colors = CardDefaults.cardColors(
            containerColor = if (editingTx?.id == tx.id) ZestGoldPrimary.copy(alpha = 0.2f) else MaterialTheme.colorScheme.surfaceVariant
        )
    ) {
        // The text column takes the remaining width via weight(1f), so the amount is never pushed
        // off the right edge.
        Row(Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.SpaceBetween) {
            Column(Modifier.weight(1f)) {
                // Title falls back from the merchant or payee, to the category name, to the
                // transaction type's display name.
                Text(tx.merchantOrPayee ?: tx.categoryName ?: tx.type.displayName, fontWeight = FontWeight.SemiBold)
                // A new English-locale formatter is created on each composition of the row. The
                // account name is appended only for rows whose account was found.
                Text(
                    SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).format(Date(tx.dateMillis)) + (from?.let { " \u2022 $it" } ?: ""),
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // Green only for CREDIT_CARD_PAYMENT; every other type is shown in red.
            Text(
                FinancialEngine.formatRupees(tx.amountPaise),
                fontWeight = FontWeight.Bold,
                color = if (tx.type == TransactionType.CREDIT_CARD_PAYMENT) SuccessGreen else ExpenseRed
            )
        }
    }
}

// Menu of CreditCardDropdownItem's exposed dropdown: the current card as a read-only anchor field
// and one entry per card.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ExposedDropdownMenuBoxScope.CreditCardDropdownMenuContent(
    currentCard: Account?,
    cardDropdownExpanded: MutableState<Boolean>,
    creditCards: List<Account>,
    selectedCcAccountId: MutableState<String?>,
) {
    // Shows "None" when no card is current. Edits are ignored because the field is read-only and
    // only anchors the menu.
    OutlinedTextField(
        value = currentCard?.name ?: "None",
        onValueChange = {},
        readOnly = true,
        modifier = Modifier.fillMaxWidth().menuAnchor(MenuAnchorType.PrimaryNotEditable, true),
        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = cardDropdownExpanded.value) }
    )
    // Dismissing only closes the menu; the selection is unchanged.
    ExposedDropdownMenu(expanded = cardDropdownExpanded.value, onDismissRequest = { cardDropdownExpanded.value = false }) {
        // A pick stores only the card's id and closes the menu. The anchor text follows only when
        // the caller passes a new currentCard.
        creditCards.forEach { cc ->
            DropdownMenuItem(text = { Text(cc.name) }, onClick = {
                selectedCcAccountId.value = cc.id
                cardDropdownExpanded.value = false
            })
        }
    }
}
