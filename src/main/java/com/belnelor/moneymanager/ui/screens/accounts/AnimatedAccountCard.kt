/*
 * The section header and the account card of the accounts list. The card fades in, later for each
 * later section, and shows the name, type, bank and last digits, the balance (what is owed for a
 * liability), a card's credit limit, and edit and delete icons that call back to the screen.
 */
package com.belnelor.moneymanager.ui.screens.accounts

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnelor.moneymanager.domain.Account
import com.belnelor.moneymanager.domain.FinancialEngine
import com.belnelor.moneymanager.domain.model.AccountType
import com.belnelor.moneymanager.ui.theme.expenseRed
import com.belnelor.moneymanager.ui.theme.successGreen
import com.belnelor.moneymanager.ui.theme.zestGoldPrimary

/**
 * Draws the section title in bold titleMedium and the theme's gold, then leaves a 6 dp gap before
 * the section's first card.
 */
@Composable
internal fun AccountsZoneHeader(title: String) {
    Column {
        Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, color = zestGoldPrimary)
        Spacer(Modifier.height(6.dp))
    }
}

@Composable
internal fun AnimatedAccountCard(
    account: Account,
    zoneIndex: Int,
    balance: Long,
    onEdit: () -> Unit,
    onDelete: () -> Unit
) {
    // The state starts hidden and is targeted visible at once, so AnimatedVisibility plays its
    // enter animation on first composition; remember keeps the state, so recompositions do not
    // replay the fade.
    val visible = remember { MutableTransitionState(false).apply { targetState = true } }
    // Each fade lasts 300 ms and starts zoneIndex * 60 ms late: zone 0 starts at once and zone 2
    // after 120 ms, so later sections appear in turn.
    AnimatedVisibility(visibleState = visible, enter = fadeIn(tween(300, delayMillis = zoneIndex * 60))) {
        Card(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
            Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the text column all the width the two icon buttons leave, which
                // keeps the icons at the right edge at their own size.
                Column(modifier = Modifier.weight(1f)) {
                    Text(account.name, fontWeight = FontWeight.Bold)
                    // listOfNotNull drops a null provider or null digits, so a type T with no bank
                    // and digits 1234 reads "T · •••• 1234" with no empty separator.
                    val details = listOfNotNull(account.accountType.displayName, account.bankOrProvider, account.lastFourDigits?.let { "•••• $it" })
                    Text(details.joinToString(" · "), fontSize = 12.sp)
                    // The amount comes from the balance parameter, not from the account; its
                    // colour depends only on isLiability and not on the sign, red for liabilities
                    // and green otherwise.
                    Text(
                        FinancialEngine.formatRupees(balance), fontWeight = FontWeight.Bold,
                        color = if (account.accountType.isLiability) expenseRed else successGreen
                    )
                    // Only CREDIT_CARD shows a limit; for any other type creditLimitPaise is never
                    // shown, whatever it holds.
                    if (account.accountType == AccountType.CREDIT_CARD) {
                        Text("Limit: ${FinancialEngine.formatRupees(account.creditLimitPaise)}", fontSize = 12.sp)
                    }
                }
                // Both callbacks are passed through unchanged, and each content description
                // carries the account name so screen readers can tell rows apart.
                IconButton(onClick = onEdit) { Icon(Icons.Default.Edit, contentDescription = "Edit ${account.name}") }
                IconButton(onClick = onDelete) { Icon(Icons.Default.Delete, contentDescription = "Delete ${account.name}") }
            }
        }
    }
}
