/*
 * Renders a transfer screen's destination-account picker inside an exposed dropdown box, with a
 * read-only field showing the chosen account over a menu of available accounts. Selection and open
 * state live in two MutableState holders shared with the caller, the trailing icon and the menu
 * items, so a write from any of them recomposes this content.
 */
package com.belnelor.moneymanager.ui.screens.transfer

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belnelor.moneymanager.domain.Account

@OptIn(ExperimentalMaterial3Api::class)
internal class DestinationDropdownContent(
    private val toAccount: MutableState<Account?>,
    private val toExpanded: MutableState<Boolean>,
    private val availableAccounts: List<Account>
) {
    @Composable
    operator fun invoke(scope: ExposedDropdownMenuBoxScope) {
        val selectedTo = toAccount.value
        // An account named Savings whose type displays as Bank reads "Savings (Bank)"; a null
        // selection shows the prompt instead.
        val label = selectedTo?.let { "${it.name} (${it.accountType.displayName})" }
            ?: "Select Destination Account"

        // menuAnchor and ExposedDropdownMenu are members of the box scope, so they resolve only
        // inside this block.
        with(scope) {
            OutlinedTextField(
                value = label,
                onValueChange = {},
                readOnly = true,
                enabled = false,
                label = { Text("To Account") },
                trailingIcon = { DestinationTrailingIcon(toExpanded) },
                modifier = Modifier.fillMaxWidth().menuAnchor(),
                shape = RoundedCornerShape(12.dp)
            )

            // Dismissing only clears toExpanded and leaves the current selection unchanged.
            ExposedDropdownMenu(
                expanded = toExpanded.value,
                onDismissRequest = { toExpanded.value = false }
            ) {
                DestinationMenuItems(availableAccounts, toAccount, toExpanded)
            }
        }
    }
}
