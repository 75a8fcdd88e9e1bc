/*
 * Lists each paying account as a dropdown menu item showing its name and a formatted balance taken
 * from the dashboard snapshot. Picking an item writes it into the caller-owned selection state and
 * closes the menu by clearing the shared expanded flag.
 */
package com.belnelor.moneymanager.ui.screens.credit_cards

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.belnelor.moneymanager.domain.Account
import com.belnelor.moneymanager.domain.FinancialDashboardSnapshot
import com.belnelor.moneymanager.domain.FinancialEngine
import com.belnelor.moneymanager.domain.model.AccountType

@Composable
internal fun ColumnScope.PayingAccountsMenuContent(
    payingAccounts: List<Account>,
    selectedPayingAccount: MutableState<Account?>,
    snapshot: State<FinancialDashboardSnapshot>,
    payingAccountExpanded: MutableState<Boolean>
) {
    payingAccounts.forEach { acc ->
        val currentSnap = snapshot.value
        // An account with no entry in the snapshot's balance map shows a balance of zero instead
        // of being left out.
        val bal = currentSnap.accountBalances[acc.id] ?: 0L
        // Credit cards show what is owed, other accounts their available balance
        val balLabel = "${if (acc.accountType == AccountType.CREDIT_CARD) "Outstanding: " else "Balance: "}${FinancialEngine.formatRupees(bal)}"
        // Keyed on the selection state and the account, so each item's click lambda is reused
        // across recompositions while both stay the same.
        val onClick: () -> Unit = remember(selectedPayingAccount, acc) {
            {
                selectedPayingAccount.value = acc
                payingAccountExpanded.value = false
            }
        }
        DropdownMenuItem(
            text = {
                Column {
                    Text(acc.name)
                    Text(balLabel)
                }
            },
            onClick = onClick
        )
    }
}
