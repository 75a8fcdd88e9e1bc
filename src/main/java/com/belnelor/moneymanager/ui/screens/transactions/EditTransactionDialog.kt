/*
 * Edits one saved transaction: amount, category (or income source for money coming in), account,
 * payee and notes. Save hands a copy with the new values to onConfirm, and refuses an amount that is
 * not positive; Delete hands the original to onDelete. The caller decides what both do.
 */
package com.belnelor.moneymanager.ui.screens.transactions

import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.foundation.text.KeyboardOptions
import com.belnelor.moneymanager.data.local.entity.CategoryEntity
import com.belnelor.moneymanager.data.local.entity.IncomeSourceEntity
import com.belnelor.moneymanager.domain.Account
import com.belnelor.moneymanager.domain.FinancialEngine
import com.belnelor.moneymanager.domain.FinancialTransaction
import com.belnelor.moneymanager.domain.model.TransactionType
import com.belnelor.moneymanager.ui.i18n.LanguageManager
import com.belnelor.moneymanager.ui.theme.ExpenseRed
import java.math.BigDecimal

/**
 * Nothing is saved inside the dialog. The fields live in local state, and Save hands onConfirm a
 * copy built from them. For a chosen id, the name comes from the given list; if the id is not in
 * the list, the stored name is kept. A blank payee or blank notes become null. The amount is
 * checked only when Save is pressed. Cancel and an outside dismiss both call onDismiss.
 */
@Composable
fun EditTransactionDialog(
    transaction: FinancialTransaction,
    categories: List<CategoryEntity>,
    incomeSources: List<IncomeSourceEntity>,
    accounts: List<Account>,
    onDismiss: () -> Unit,
    onConfirm: (FinancialTransaction) -> Unit,
    onDelete: (FinancialTransaction) -> Unit
) {
    // The same credit types MainViewModel.classifyPendingTransaction files under an income source.
    val isCredit = transaction.type == TransactionType.INCOME || transaction.type == TransactionType.REFUND ||
            transaction.type == TransactionType.REVERSAL
    // Paise are shown as rupees with two decimals: amountPaise 12345 gives BigDecimal 123.45 and
    // the text "123.45". toPlainString keeps large values out of exponent form. Keying each
    // remember on transaction resets every field when a different transaction is passed in, so
    // edits typed for one row do not carry over to the next.
    var amount by remember(transaction) { mutableStateOf(BigDecimal.valueOf(transaction.amountPaise, 2).toPlainString()) }
    var categoryId by remember(transaction) { mutableStateOf(transaction.categoryId) }
    var sourceId by remember(transaction) { mutableStateOf(transaction.incomeSourceId) }
    var accountId by remember(transaction) { mutableStateOf(transaction.accountId) }
    var payee by remember(transaction) { mutableStateOf(transaction.merchantOrPayee ?: "") }
    var notes by remember(transaction) { mutableStateOf(transaction.notes ?: "") }
    val context = LocalContext.current

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(LanguageManager.str("edit_transaction")) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                OutlinedTextField(
                    value = amount, onValueChange = { amount = it }, singleLine = true,
                    label = { Text(LanguageManager.str("amount")) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    modifier = Modifier.fillMaxWidth()
                )
                // Only one of the two pickers is shown, but both categoryId and sourceId are
                // copied on Save, so the hidden one passes the transaction's stored value through
                // unchanged.
                if (isCredit) {
                    // The fallback shows the stored income source name when sourceId matches no
                    // entry in incomeSources, for example when it is null or no longer listed.
                    Picker("Income Source", incomeSources.map { it.id to it.name }, sourceId, transaction.incomeSourceName) { sourceId = it }
                } else {
                    Picker(LanguageManager.str("category"), categories.map { it.id to it.name }, categoryId, transaction.categoryName) { categoryId = it }
                }
                // With a null fallback, the field is blank when accountId matches no account in
                // the list.
                Picker(LanguageManager.str("payment_mode"), accounts.map { it.id to it.name }, accountId, null) { accountId = it }
                OutlinedTextField(value = payee, onValueChange = { payee = it }, singleLine = true, label = { Text("Payee") }, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(value = notes, onValueChange = { notes = it }, label = { Text(LanguageManager.str("notes")) }, modifier = Modifier.fillMaxWidth())
                // Delete asks for no confirmation here and does not close the dialog itself;
                // whether it closes is up to the caller's onDelete.
                TextButton(onClick = { onDelete(transaction) }) { Text(LanguageManager.str("delete_transaction"), color = ExpenseRed) }
            }
        },
        confirmButton = {
            Button(onClick = {
                if (FinancialEngine.parseRupeesToPaise(amount) <= 0L) {
                    // A parse result of zero or less stops Save here. The dialog stays open with
                    // the typed text so it can be corrected, and onConfirm is not called.
                    Toast.makeText(context, "Please enter a valid positive amount", Toast.LENGTH_SHORT).show()
                    return@Button
                }
                onConfirm(
                    transaction.copy(
                        amountPaise = FinancialEngine.parseRupeesToPaise(amount),
                        categoryId = categoryId,
                        categoryName = categories.find { it.id == categoryId }?.name ?: transaction.categoryName,
                        incomeSourceId = sourceId,
                        incomeSourceName = incomeSources.find { it.id == sourceId }?.name ?: transaction.incomeSourceName,
                        accountId = accountId,
                        merchantOrPayee = payee.ifBlank { null },
                        notes = notes.ifBlank { null }
                    )
                )
            }) { Text(LanguageManager.str("save_changes")) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(LanguageManager.str("cancel")) } }
    )
}

// A read-only field over a list of (id, name) options; fallback names a value not in the list. A tap
// anywhere on the field opens the menu.
@Composable
private fun Picker(label: String, options: List<Pair<String, String>>, selectedId: String?, fallback: String?, onPick: (String) -> Unit) {
    // Each Picker call site keeps its own expanded flag, which starts closed, so the category,
    // source and account menus open independently.
    var expanded by remember { mutableStateOf(false) }
    Box {
        OutlinedTextField(
            value = options.find { it.first == selectedId }?.second ?: fallback ?: "",
            onValueChange = {}, readOnly = true, label = { Text(label) },
            trailingIcon = { Icon(Icons.Default.ArrowDropDown, contentDescription = null) },
            modifier = Modifier.fillMaxWidth()
        )
        // The text field is read-only and would take the tap itself. This empty box is the later
        // child, so it lies on top. matchParentSize gives it the field's size without changing the
        // outer Box, so its click covers the whole field.
        Box(Modifier.matchParentSize().clickable { expanded = true })
        // The menu closes on an outside tap, and also after a pick, through the item's onClick.
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // A pick reports only the id. The field's text follows on the next recomposition, when
            // the caller's new selectedId is looked up in options.
            options.forEach { (id, name) ->
                DropdownMenuItem(text = { Text(name) }, onClick = { onPick(id); expanded = false })
            }
        }
    }
}
