/*
 * Dialog that collects a new account: name, type (from the caller's list), opening balance, bank or
 * provider, last four digits and, for a credit card, its limit, billing day and due day. Confirm
 * hands the raw values to the caller; duplicate and blank-name checks are left to the view model.
 */
package com.belnelor.moneymanager.ui.screens.accounts

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.belnelor.moneymanager.domain.FinancialEngine
import com.belnelor.moneymanager.domain.model.AccountType
import com.belnelor.moneymanager.ui.i18n.LanguageManager

/**
 * onConfirm receives (name, type, openingPaise, bankOrProvider, lastFour, creditLimitPaise,
 * billingDay, dueDay); the last three are null for any type but CREDIT_CARD.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CreateAccountDialog(
    initialType: AccountType,
    accountTypes: List<AccountType> = AccountType.entries,
    onDismiss: () -> Unit,
    onConfirm: (String, AccountType, Long, String?, String?, Long?, Int?, Int?) -> Unit
) {
    // Every field is held as raw text in remember without keys, so typed values survive
    // recomposition and reset only when the dialog leaves composition.
    var name by remember { mutableStateOf("") }
    // type starts at initialType even if accountTypes does not contain it; the menu then just
    // lacks an entry for the current choice.
    var type by remember { mutableStateOf(initialType) }
    var typeExpanded by remember { mutableStateOf(false) }
    var opening by remember { mutableStateOf("") }
    var provider by remember { mutableStateOf("") }
    var lastFour by remember { mutableStateOf("") }
    var limit by remember { mutableStateOf("") }
    var billingDay by remember { mutableStateOf("") }
    var dueDay by remember { mutableStateOf("") }
    // Recomputed on each recomposition, so picking credit card shows the three card fields at
    // once. Switching away hides them but keeps their text, which Save then ignores and sends as
    // null.
    val isCard = type == AccountType.CREDIT_CARD

    // The dialog never closes itself; Save only calls onConfirm, so the caller must hide it. Save
    // passes the name untrimmed, a blank provider or digits as null, and parses the amounts only
    // at that moment.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(LanguageManager.str("create_account")) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                OutlinedTextField(name, { name = it }, label = { Text("Account Name") }, singleLine = true)
                // Tapping the read-only anchor flips typeExpanded through onExpandedChange, and
                // the field shows the chosen type's displayName.
                ExposedDropdownMenuBox(expanded = typeExpanded, onExpandedChange = { typeExpanded = it }) {
                    OutlinedTextField(
                        value = type.displayName, onValueChange = {}, readOnly = true,
                        label = { Text("Account Type") },
                        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = typeExpanded) },
                        modifier = Modifier.menuAnchor(MenuAnchorType.PrimaryNotEditable, true)
                    )
                    // Choosing an entry sets type and closes the menu; a dismiss outside it only
                    // closes it and keeps the type.
                    ExposedDropdownMenu(expanded = typeExpanded, onDismissRequest = { typeExpanded = false }) {
                        accountTypes.forEach { t ->
                            DropdownMenuItem(text = { Text(t.displayName) }, onClick = { type = t; typeExpanded = false })
                        }
                    }
                }
                // Opening balance is free text with no keyboard or format limit;
                // parseRupeesToPaise reads it only when Save is pressed.
                OutlinedTextField(opening, { opening = it }, label = { Text("Opening Balance") }, singleLine = true)
                OutlinedTextField(provider, { provider = it }, label = { Text("Bank / Provider") }, singleLine = true)
                // take(4) keeps at most four characters, whether typed or pasted, but does not
                // reject non-digits.
                OutlinedTextField(lastFour, { lastFour = it.take(4) }, label = { Text("Last 4 Digits") }, singleLine = true)
                if (isCard) {
                    OutlinedTextField(limit, { limit = it }, label = { Text("Credit Limit") }, singleLine = true)
                    // The days become numbers through toIntOrNull on Save, so non-numeric text is
                    // sent as null; no day-of-month range is checked here.
                    OutlinedTextField(billingDay, { billingDay = it }, label = { Text("Billing Day") }, singleLine = true)
                    OutlinedTextField(dueDay, { dueDay = it }, label = { Text("Due Day") }, singleLine = true)
                }
            }
        },
        confirmButton = {
            Button(onClick = {
                onConfirm(
                    name, type, FinancialEngine.parseRupeesToPaise(opening),
                    provider.ifBlank { null }, lastFour.ifBlank { null },
                    if (isCard) FinancialEngine.parseRupeesToPaise(limit) else null,
                    if (isCard) billingDay.toIntOrNull() else null,
                    if (isCard) dueDay.toIntOrNull() else null
                )
            }) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(LanguageManager.str("cancel")) } }
    )
}
