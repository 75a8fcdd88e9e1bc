/*
 * Renders a payment-mode picker inside an exposed dropdown box: a read-only text field anchored to
 * a menu of accounts. All state belongs to the caller. The expanded flag drives both the trailing
 * icon and the menu's visibility, and a click writes back only the chosen account's id.
 */
package com.belnelor.moneymanager.ui.screens.add_transaction

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.belnelor.moneymanager.domain.Account

/**
 * Content of the payment mode dropdown box: a read-only field showing the selected account
 * and a menu listing all accounts.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ExposedDropdownMenuBoxScope.PaymentModeDropdownContent(
	selectedAccount: Account?,
	paymentModeDropdownExpanded: MutableState<Boolean>,
	accounts: State<List<Account>>,
	selectedAccountId: MutableState<String>,
) {
	// Formats the account as its name followed by its type's display name in parentheses, so
	// "Savings" with display name "Bank" shows "Savings (Bank)". A null account shows the prompt
	// text instead.
	val selectedText: String = selectedAccount?.let { "${it.name} (${it.accountType.displayName})" }
		?: "Select Payment Mode"

	// Read-only: the value only changes through the menu below
	OutlinedTextField(
		value = selectedText,
		onValueChange = {},
		modifier = Modifier.fillMaxWidth().menuAnchor(),
		readOnly = true,
		label = { Text("Payment Mode") },
		trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = paymentModeDropdownExpanded.value) },
		shape = RoundedCornerShape(12.dp),
	)

	// Dismissing the menu, such as by tapping outside it, only clears the expanded flag and leaves
	// the selection unchanged.
	ExposedDropdownMenu(
		expanded = paymentModeDropdownExpanded.value,
		onDismissRequest = { paymentModeDropdownExpanded.value = false },
	) {
		// Items are rebuilt from the current account list on each recomposition, so an empty list
		// opens an empty menu. A click stores the id rather than the account, so the field's text
		// changes only once the caller maps that id back to selectedAccount.
		accounts.value.forEach { acc ->
			DropdownMenuItem(
				text = { Text("${acc.name} (${acc.accountType.displayName})") },
				onClick = {
					selectedAccountId.value = acc.id
					paymentModeDropdownExpanded.value = false
				},
			)
		}
	}
}
