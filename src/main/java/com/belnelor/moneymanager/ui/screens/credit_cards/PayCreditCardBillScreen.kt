/*
 * Pays a credit-card bill: the card, the paying account (PayingAccountDropdownContent, every other
 * active account with its balance or outstanding), amount and notes, saved through
 * MainViewModel.payCreditCardBill. The first card is chosen by default.
 */
package com.belnelor.moneymanager.ui.screens.credit_cards

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import androidx.compose.runtime.LaunchedEffect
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
import com.belnelor.moneymanager.domain.model.AccountType
import com.belnelor.moneymanager.ui.i18n.LanguageManager
import com.belnelor.moneymanager.ui.screens.add_transaction.amountLabel
import com.belnelor.moneymanager.ui.components.BackNavigationIcon
import com.belnelor.moneymanager.ui.screens.add_transaction.cancelButtonText
import com.belnelor.moneymanager.ui.screens.add_transaction.channelFor
import com.belnelor.moneymanager.ui.screens.add_transaction.notesLabel
import com.belnelor.moneymanager.ui.viewmodel.MainViewModel

/**
 * Draws the bill-payment form and handles the pay tap. On each tap the amount is parsed into paise
 * and must be above zero, and a card and a still-listed paying account must both be chosen. When
 * all of that holds, payCreditCardBill gets the amount, both ids, the channel derived from the
 * paying account's type and the notes, then a toast confirms and onBack closes the screen. Any
 * failed check only shows a toast and leaves the form as it was.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PayCreditCardBillScreen(
    viewModel: MainViewModel,
    onBack: () -> Unit
) {
    // Both lists below, the cards and the paying accounts, are derived from this list again on
    // every recomposition, so they follow account changes.
    val accounts by viewModel.activeAccounts.collectAsState()
    // Kept as a State: the paying-account rows read balances through it.
    val snapshot = viewModel.dashboardSnapshot.collectAsState()
    val context = LocalContext.current
    // The amount stays raw text while typing and is only parsed when Pay is tapped.
    var amountStr by remember { mutableStateOf("") }
    var notes by remember { mutableStateOf("") }
    // The card is held by id rather than by object, so it still resolves after the account list is
    // replaced with new objects. It is null until the LaunchedEffect below fills it in.
    var selectedCardId by remember { mutableStateOf<String?>(null) }
    var cardExpanded by remember { mutableStateOf(false) }
    // These two are plain MutableState objects instead of delegated vars because
    // PayingAccountDropdownContent receives the holders themselves and reads and writes them.
    val selectedPayingAccount = remember { mutableStateOf<Account?>(null) }
    val payingAccountExpanded = remember { mutableStateOf(false) }

    val creditCards = accounts.filter { it.accountType == AccountType.CREDIT_CARD }
    // Re-runs whenever creditCards differs from its previous key. It only fills in a card while
    // none is chosen, so a user's pick is never overwritten. With no cards the id stays null and
    // Pay refuses.
    LaunchedEffect(creditCards) {
        if (selectedCardId == null && creditCards.isNotEmpty()) selectedCardId = creditCards.first().id
    }
    // find yields null when the chosen id is no longer among the cards. The field then shows its
    // placeholder and Pay refuses.
    val selectedCard = creditCards.find { it.id == selectedCardId }
    // Every active account except the chosen card, other credit cards included. Example: savings S
    // with cards C1 and C2 and C1 chosen gives S and C2. While no card is chosen, all accounts are
    // listed.
    val payingAccounts = accounts.filter { it.id != selectedCardId }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(LanguageManager.str("pay_cc_bill")) },
                navigationIcon = { BackNavigationIcon(onBack) }
            )
        }
    ) { innerPadding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(innerPadding).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // The field is read-only and anchored as PrimaryNotEditable, so tapping it only
            // toggles the menu.
            ExposedDropdownMenuBox(expanded = cardExpanded, onExpandedChange = { cardExpanded = it }) {
                OutlinedTextField(
                    value = selectedCard?.name ?: "Select Credit Card",
                    onValueChange = {},
                    readOnly = true,
                    label = { Text("Credit Card") },
                    trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = cardExpanded) },
                    modifier = Modifier.fillMaxWidth().menuAnchor(MenuAnchorType.PrimaryNotEditable, true),
                    shape = RoundedCornerShape(12.dp)
                )
                ExposedDropdownMenu(expanded = cardExpanded, onDismissRequest = { cardExpanded = false }) {
                    // Choosing a card changes selectedCardId, which makes the paying-account list
                    // recompute on the next recomposition.
                    creditCards.forEach { card ->
                        DropdownMenuItem(text = { Text(card.name) }, onClick = {
                            selectedCardId = card.id
                            cardExpanded = false
                        })
                    }
                }
            }
            ExposedDropdownMenuBox(
                expanded = payingAccountExpanded.value,
                onExpandedChange = { payingAccountExpanded.value = it }
            ) {
                // The snapshot is passed as the State itself, not its current value.
                PayingAccountDropdownContent(selectedPayingAccount, payingAccountExpanded, payingAccounts, snapshot)
            }
            // Any text is accepted here; whether it is a valid amount is decided only at pay time.
            OutlinedTextField(
                value = amountStr,
                onValueChange = { amountStr = it },
                modifier = Modifier.fillMaxWidth(),
                label = { amountLabel() },
                singleLine = true,
                shape = RoundedCornerShape(12.dp)
            )
            // Blank notes are sent as null when the bill is paid.
            OutlinedTextField(
                value = notes,
                onValueChange = { notes = it },
                modifier = Modifier.fillMaxWidth(),
                label = { notesLabel() },
                shape = RoundedCornerShape(12.dp)
            )
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Leaves without saving anything.
                OutlinedButton(onClick = onBack, modifier = Modifier.weight(1f), shape = RoundedCornerShape(12.dp)) {
                    cancelButtonText()
                }
                Button(
                    onClick = {
                        val amountPaise = FinancialEngine.parseRupeesToPaise(amountStr)
                        if (amountPaise <= 0L) {
                            // Reached when the amount parses to zero or less, for example "0".
                            // return@Button then exits only this click lambda, so nothing is
                            // saved.
                            Toast.makeText(context, "Please enter a valid positive amount", Toast.LENGTH_SHORT).show()
                            return@Button
                        }
                        val card = selectedCard
                        // The paying account is re-checked against the list, since a later card
                        // choice leaves that card out of it.
                        val paying = selectedPayingAccount.value?.takeIf { p -> payingAccounts.any { it.id == p.id } }
                        if (card == null || paying == null) {
                            // Reached when no card resolves or the paying account is unset or was
                            // dropped from the list.
                            Toast.makeText(context, "Please select the card and the paying account", Toast.LENGTH_SHORT).show()
                            return@Button
                        }
                        viewModel.payCreditCardBill(amountPaise, paying.id, card.id, channelFor(paying.accountType), notes.ifBlank { null })
                        Toast.makeText(context, "Bill paid: ${FinancialEngine.formatRupees(amountPaise)}", Toast.LENGTH_SHORT).show()
                        onBack()
                    },
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(12.dp)
                ) {
                    Text(LanguageManager.str("pay_bill"))
                }
            }
        }
    }
}
