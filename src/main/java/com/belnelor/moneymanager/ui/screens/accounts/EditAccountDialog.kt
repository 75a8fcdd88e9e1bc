/*
 * Dialog that edits an existing account: name, opening balance, bank or provider, last four digits
 * and, for a credit card, its limit, billing day and due day. A card's summary, when given, shows
 * the present outstanding and available limit. Confirm returns a copy of the account; the caller
 * saves it.
 */
package com.belnelor.moneymanager.ui.screens.accounts

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.belnelor.moneymanager.domain.Account
import com.belnelor.moneymanager.domain.CreditCardSummary
import com.belnelor.moneymanager.domain.FinancialEngine
import com.belnelor.moneymanager.domain.model.AccountType
import com.belnelor.moneymanager.ui.i18n.LanguageManager
import java.math.BigDecimal

/**
 * Unlike CreateAccountDialog, the type cannot be changed: the title names it, and Save copies the
 * account, so every field the form does not show keeps its old value.
 */
@Composable
fun EditAccountDialog(
    account: Account,
    summary: CreditCardSummary?,
    onDismiss: () -> Unit,
    onConfirm: (Account) -> Unit
) {
    // Paise are shown as rupees with two decimals, which parseRupeesToPaise reads back unchanged.
    fun rupees(paise: Long) = BigDecimal.valueOf(paise, 2).toPlainString()
    // Each field is keyed on account, so passing a different or changed account re-seeds all of
    // them, while edits to the same one survive recomposition.
    var name by remember(account) { mutableStateOf(account.name) }
    // For example, 150050 paise seeds "1500.50" and 0 seeds "0.00".
    var opening by remember(account) { mutableStateOf(rupees(account.openingBalancePaise)) }
    var provider by remember(account) { mutableStateOf(account.bankOrProvider ?: "") }
    var lastFour by remember(account) { mutableStateOf(account.lastFourDigits ?: "") }
    // The limit is seeded for every type but is shown and read back only for a card.
    var limit by remember(account) { mutableStateOf(rupees(account.creditLimitPaise)) }
    // A null day shows as an empty field, and an empty field is saved back as null through
    // toIntOrNull.
    var billingDay by remember(account) { mutableStateOf(account.billingDayOfMonth?.toString() ?: "") }
    var dueDay by remember(account) { mutableStateOf(account.dueDayOfMonth?.toString() ?: "") }
    val isCard = account.accountType == AccountType.CREDIT_CARD

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Edit ${account.accountType.displayName}") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // The due and available figures appear whenever the caller passes a summary, and
                // are only shown, never edited.
                if (summary != null) {
                    Text("${LanguageManager.str("cc_due")}: ${FinancialEngine.formatRupees(summary.currentOutstandingPaise)}")
                    Text("${LanguageManager.str("cc_available")}: ${FinancialEngine.formatRupees(summary.availableCreditPaise)}")
                }
                OutlinedTextField(name, { name = it }, label = { Text("Account Name") }, singleLine = true)
                OutlinedTextField(opening, { opening = it }, label = { Text("Opening Balance") }, singleLine = true)
                OutlinedTextField(provider, { provider = it }, label = { Text("Bank / Provider") }, singleLine = true)
                // Digits are capped at four characters here as well; on Save they are trimmed, and
                // a blank entry becomes null.
                OutlinedTextField(lastFour, { lastFour = it.take(4) }, label = { Text("Last 4 Digits") }, singleLine = true)
                // For any type but CREDIT_CARD these fields stay hidden, and Save copies the old
                // limit and days, so editing such an account never clears them.
                if (isCard) {
                    OutlinedTextField(limit, { limit = it }, label = { Text("Credit Limit") }, singleLine = true)
                    OutlinedTextField(billingDay, { billingDay = it }, label = { Text("Billing Day") }, singleLine = true)
                    OutlinedTextField(dueDay, { dueDay = it }, label = { Text("Due Day") }, singleLine = true)
                }
            }
        },
        confirmButton = {
            Button(onClick = {
                // A blank name saves nothing, as creating an account with one creates nothing.
                if (name.isBlank()) return@Button onDismiss()
                onConfirm(
                    account.copy(
                        name = name.trim(),
                        openingBalancePaise = FinancialEngine.parseRupeesToPaise(opening),
                        bankOrProvider = provider.trim().ifBlank { null },
                        lastFourDigits = lastFour.trim().ifBlank { null },
                        creditLimitPaise = if (isCard) FinancialEngine.parseRupeesToPaise(limit) else account.creditLimitPaise,
                        billingDayOfMonth = if (isCard) billingDay.toIntOrNull() else account.billingDayOfMonth,
                        dueDayOfMonth = if (isCard) dueDay.toIntOrNull() else account.dueDayOfMonth
                    )
                )
            }) { Text(LanguageManager.str("save_changes")) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(LanguageManager.str("cancel")) } }
    )
}
