/*
 * Renders the receiving-account picker inside an exposed dropdown box: a read-only text field
 * anchors the menu and shows the chosen account, and the menu lists the asset accounts. Expansion
 * and selection live in caller-owned MutableState objects, so picking an item writes the account
 * id and closes the menu. The field's text comes from selectedAccount, which this function does
 * not derive from selectedAccountId.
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.belnelor.moneymanager.domain.Account

/**
 * Must run inside an ExposedDropdownMenuBox, because menuAnchor and ExposedDropdownMenu come from
 * its scope receiver; a null selectedAccount shows the placeholder text.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ExposedDropdownMenuBoxScope.ReceivingAccountDropdownContent(
    selectedAccount: Account?,
    paymentModeDropdownExpanded: MutableState<Boolean>,
    assetAccounts: List<Account>,
    selectedAccountId: MutableState<String?>
) {
    // Read-only anchor field showing the chosen receiving account
    OutlinedTextField(
        value = selectedAccount?.let { "${it.name} (${it.accountType.displayName})" } ?: "Select Receiving Account",
        onValueChange = remember { { _: String -> } },
        readOnly = true,
        label = { Text("Payment Mode / House Account") },
        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = paymentModeDropdownExpanded.value) },
        modifier = Modifier.fillMaxWidth().menuAnchor(),
        shape = RoundedCornerShape(12.dp)
    )
    // Dismissing by tapping outside only clears the expanded flag and leaves the selection
    // unchanged.
    ExposedDropdownMenu(
        expanded = paymentModeDropdownExpanded.value,
        onDismissRequest = remember { { paymentModeDropdownExpanded.value = false } }
    ) {
        // An empty assetAccounts list opens an empty menu; each click handler is remembered per
        // account.
        assetAccounts.forEach { acc ->
            DropdownMenuItem(
                text = { Text("${acc.name} (${acc.accountType.displayName})") },
                onClick = remember(acc) {
                    {
                        // Only the id is stored here; the field text changes only when
                        // selectedAccount changes.
                        selectedAccountId.value = acc.id
                        paymentModeDropdownExpanded.value = false
                    }
                }
            )
        }
    }
}
