/*
 * Builds the paying-account picker inside an exposed dropdown box: a read-only field is the menu
 * anchor, and PayingAccountsMenuContent fills the menu. The caller owns the selection and expanded
 * states. This code reads them for the label and the trailing arrow, and the menu items and the
 * dismiss handler write them.
 */
package com.belnelor.moneymanager.ui.screens.credit_cards

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belnelor.moneymanager.domain.Account
import com.belnelor.moneymanager.domain.FinancialDashboardSnapshot

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ExposedDropdownMenuBoxScope.PayingAccountDropdownContent(
    selectedPayingAccount: MutableState<Account?>,
    payingAccountExpanded: MutableState<Boolean>,
    payingAccounts: List<Account>,
    snapshot: State<FinancialDashboardSnapshot>
) {
    val payingAcc = selectedPayingAccount.value
    // With nothing selected a prompt is shown. Otherwise the name is followed by the type's
    // display name in parentheses, so "Wallet" of a type displayed as "Cash" reads "Wallet
    // (Cash)".
    val label = if (payingAcc == null) "Select Paying Account / Card" else "${payingAcc.name} (${payingAcc.accountType.displayName})"
    // Edits are ignored, so the text changes only when the selection state changes.
    OutlinedTextField(
        value = label,
        onValueChange = {},
        modifier = Modifier.fillMaxWidth().menuAnchor(),
        readOnly = true,
        label = { Text("Paying Account") },
        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = payingAccountExpanded.value) },
        shape = RoundedCornerShape(12.dp)
    )
    val expanded = payingAccountExpanded.value
    // Remembered without keys, so the lambda keeps the expanded state passed on first composition.
    // Dismissing only closes the menu and leaves the selection unchanged.
    val onDismiss: () -> Unit = remember { { payingAccountExpanded.value = false } }
    ExposedDropdownMenu(
        expanded = expanded,
        onDismissRequest = onDismiss,
        content = {
            PayingAccountsMenuContent(
                payingAccounts = payingAccounts,
                selectedPayingAccount = selectedPayingAccount,
                snapshot = snapshot,
                payingAccountExpanded = payingAccountExpanded
            )
        }
    )
}
