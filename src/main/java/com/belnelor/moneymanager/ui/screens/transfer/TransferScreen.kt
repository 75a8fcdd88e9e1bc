/*
 * Moves money between two accounts: amount, from-account, to-account (DestinationDropdownContent,
 * whose list leaves out the from-account) and notes, saved through MainViewModel.transferMoney.
 */
package com.belnelor.moneymanager.ui.screens.transfer

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.belnelor.moneymanager.domain.Account
import com.belnelor.moneymanager.domain.FinancialEngine
import com.belnelor.moneymanager.ui.i18n.LanguageManager
import com.belnelor.moneymanager.ui.screens.add_transaction.amountLabel
import com.belnelor.moneymanager.ui.components.BackNavigationIcon
import com.belnelor.moneymanager.ui.screens.add_transaction.cancelButtonText
import com.belnelor.moneymanager.ui.screens.add_transaction.channelFor
import com.belnelor.moneymanager.ui.screens.add_transaction.notesLabel
import com.belnelor.moneymanager.ui.viewmodel.MainViewModel

/**
 * Reading toExpanded.value here makes the arrow recompose and flip whenever the menu opens or
 * closes. The from-picker passes fromExpanded to it, so the name does not limit its use.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun DestinationTrailingIcon(toExpanded: MutableState<Boolean>) {
    ExposedDropdownMenuDefaults.TrailingIcon(expanded = toExpanded.value)
}

/**
 * Each account gets one row, labelled with its name and type. A pick writes the account into the
 * given state and closes the menu. Because it takes MutableState objects instead of callbacks, the
 * same rows serve both pickers; the from-picker passes fromAccount and fromExpanded.
 */
@Composable
internal fun ColumnScope.DestinationMenuItems(
    availableAccounts: List<Account>,
    toAccount: MutableState<Account?>,
    toExpanded: MutableState<Boolean>
) {
    availableAccounts.forEach { acc ->
        DropdownMenuItem(
            text = { Text("${acc.name} (${acc.accountType.displayName})") },
            onClick = {
                toAccount.value = acc
                toExpanded.value = false
            }
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TransferScreen(
    viewModel: MainViewModel,
    onBack: () -> Unit
) {
    // Collecting the flow means both account lists rebuild when accounts are added, removed or
    // deactivated.
    val accounts by viewModel.activeAccounts.collectAsState()
    val context = LocalContext.current
    // The amount and notes use delegated state. The account choices and menu flags stay as
    // MutableState objects because helper composables read and write them directly.
    var amountStr by remember { mutableStateOf("") }
    var notes by remember { mutableStateOf("") }
    val fromAccount = remember { mutableStateOf<Account?>(null) }
    val fromExpanded = remember { mutableStateOf(false) }
    val toAccount = remember { mutableStateOf<Account?>(null) }
    val toExpanded = remember { mutableStateOf(false) }
    // This list is recomputed on every composition. With Cash and Bank listed and Bank as the
    // source, it is [Cash]. A destination picked before the source changed is not cleared, which
    // is why Save checks the pair again.
    val availableAccounts = accounts.filter { it.id != fromAccount.value?.id }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(LanguageManager.str("transfer")) },
                navigationIcon = { BackNavigationIcon(onBack) }
            )
        }
    ) { innerPadding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(innerPadding).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // The amount is kept as raw text and parsed only when Transfer is pressed.
            OutlinedTextField(
                value = amountStr,
                onValueChange = { amountStr = it },
                modifier = Modifier.fillMaxWidth(),
                label = { amountLabel() },
                singleLine = true,
                shape = RoundedCornerShape(12.dp)
            )
            // The source picker mirrors the destination one and shares its menu rows.
            ExposedDropdownMenuBox(expanded = fromExpanded.value, onExpandedChange = { fromExpanded.value = it }) {
                // The field shows a prompt until a source is chosen. The menuAnchor with
                // PrimaryNotEditable makes this read-only field the anchor whose tap opens the
                // menu.
                OutlinedTextField(
                    value = fromAccount.value?.let { "${it.name} (${it.accountType.displayName})" } ?: "Select Source Account",
                    onValueChange = {},
                    readOnly = true,
                    label = { Text("From Account") },
                    trailingIcon = { DestinationTrailingIcon(fromExpanded) },
                    modifier = Modifier.fillMaxWidth().menuAnchor(MenuAnchorType.PrimaryNotEditable, true),
                    shape = RoundedCornerShape(12.dp)
                )
                // The source menu lists all active accounts, without the exclusion the destination
                // list applies.
                ExposedDropdownMenu(expanded = fromExpanded.value, onDismissRequest = { fromExpanded.value = false }) {
                    DestinationMenuItems(accounts, fromAccount, fromExpanded)
                }
            }
            ExposedDropdownMenuBox(expanded = toExpanded.value, onExpandedChange = { toExpanded.value = it }) {
                // DestinationDropdownContent returns a function that is called with this, the
                // dropdown box's scope, so its field and menu are laid out inside this box.
                DestinationDropdownContent(toAccount, toExpanded, availableAccounts)(this)
            }
            OutlinedTextField(
                value = notes,
                onValueChange = { notes = it },
                modifier = Modifier.fillMaxWidth(),
                label = { notesLabel() },
                shape = RoundedCornerShape(12.dp)
            )
            // Both buttons take weight(1f), so they share the row's width equally.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                OutlinedButton(onClick = onBack, modifier = Modifier.weight(1f), shape = RoundedCornerShape(12.dp)) {
                    cancelButtonText()
                }
                // Checks run in order: first the amount, then the accounts, so an invalid amount
                // is reported even if no account is chosen. On success, the channel is derived
                // from the source account's type, blank notes become null, and the screen goes
                // back right after the call without waiting for a result.
                Button(
                    onClick = {
                        val amountPaise = FinancialEngine.parseRupeesToPaise(amountStr)
                        if (amountPaise <= 0L) {
                            // The screen stays open with every value kept, so the amount can be
                            // corrected.
                            Toast.makeText(context, "Please enter a valid positive amount", Toast.LENGTH_SHORT).show()
                            return@Button
                        }
                        val from = fromAccount.value
                        // A destination equal to a later-chosen source is left out, as in the list.
                        val to = toAccount.value?.takeIf { it.id != from?.id }
                        if (from == null || to == null) {
                            // This also covers a destination that equals the source. For example,
                            // picking Cash as the destination and then Cash as the source makes to
                            // null, so this message shows.
                            Toast.makeText(context, "Please select both accounts", Toast.LENGTH_SHORT).show()
                            return@Button
                        }
                        viewModel.transferMoney(amountPaise, from.id, to.id, channelFor(from.accountType), notes.ifBlank { null })
                        Toast.makeText(context, "Transferred: ${FinancialEngine.formatRupees(amountPaise)}", Toast.LENGTH_SHORT).show()
                        onBack()
                    },
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(12.dp)
                ) {
                    Text(LanguageManager.str("transfer"))
                }
            }
        }
    }
}
