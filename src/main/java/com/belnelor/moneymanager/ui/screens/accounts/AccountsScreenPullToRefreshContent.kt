/*
 * Renders the accounts list as a scrollable column split into up to five sections by account type,
 * each with a header, one card per account and a gap after it. Balances come from the optional
 * dashboard snapshot, looked up by account id. Edit, delete and credit-card navigation are passed
 * up through the callbacks rather than handled here.
 */
package com.belnelor.moneymanager.ui.screens.accounts

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belnelor.moneymanager.domain.Account
import com.belnelor.moneymanager.domain.FinancialDashboardSnapshot
import com.belnelor.moneymanager.domain.model.AccountType

/**
 * Builds the list in a fixed section order: cash and savings, bank, wallet and UPI, credit cards,
 * then other credit and loans.
 */
@Composable
internal fun AccountsScreenPullToRefreshContent(
    accounts: List<Account>,
    snapshot: FinancialDashboardSnapshot?,
    onNavigateToCreditCardDashboard: () -> Unit,
    onEdit: (Account) -> Unit,
    onDelete: (Account) -> Unit
) {
    // The 16dp horizontal padding applies to every row, and the bottom content padding adds 90dp
    // of empty space after the last item.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp),
        contentPadding = PaddingValues(top = 16.dp, bottom = 90.dp)
    ) {
        // This label is always the first row, even when the accounts list is empty.
        item {
            Text(
                text = "Scroll down to refresh",
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(bottom = 10.dp)
            )
        }

        // Group accounts into sections by type
        val cashSavings = accounts.filter { it.accountType == AccountType.CASH || it.accountType == AccountType.SAVINGS }
        val banks = accounts.filter { it.accountType == AccountType.BANK }
        val wallets = accounts.filter { it.accountType == AccountType.WALLET || it.accountType == AccountType.UPI_CHANNEL }
        val creditCards = accounts.filter { it.accountType == AccountType.CREDIT_CARD }
        // The five filters use disjoint types, so each account appears in at most one section; an
        // account whose type matches none of them is not listed.
        val otherCreditLoans = accounts.filter { it.accountType == AccountType.OTHER_CREDIT_LOAN }

        // A section, including its header and trailing spacer, is emitted only when its list is
        // non-empty, so empty types leave no blank header.
        if (cashSavings.isNotEmpty()) {
            item { AccountsZoneHeader("CASH & SAVINGS") }
            // Items are keyed by account id, and LazyColumn requires keys to be unique across the
            // whole list, so two accounts sharing an id would fail. If the snapshot is null or has
            // no entry for the id, the card shows 0.
            items(cashSavings, key = { it.id }) { account ->
                AnimatedAccountCard(
                    account = account, zoneIndex = 0,
                    balance = snapshot?.accountBalances?.get(account.id) ?: 0L,
                    onEdit = { onEdit(account) }, onDelete = { onDelete(account) }
                )
            }
            item { Spacer(modifier = Modifier.height(8.dp)) }
        }

        if (banks.isNotEmpty()) {
            item { AccountsZoneHeader("BANK") }
            items(banks, key = { it.id }) { account ->
                AnimatedAccountCard(
                    account = account, zoneIndex = 1,
                    balance = snapshot?.accountBalances?.get(account.id) ?: 0L,
                    onEdit = { onEdit(account) }, onDelete = { onDelete(account) }
                )
            }
            item { Spacer(modifier = Modifier.height(8.dp)) }
        }

        if (wallets.isNotEmpty()) {
            item { AccountsZoneHeader("WALLET & UPI") }
            items(wallets, key = { it.id }) { account ->
                AnimatedAccountCard(
                    account = account, zoneIndex = 2,
                    balance = snapshot?.accountBalances?.get(account.id) ?: 0L,
                    onEdit = { onEdit(account) }, onDelete = { onDelete(account) }
                )
            }
            item { Spacer(modifier = Modifier.height(8.dp)) }
        }

        // Credit cards use their own header, which receives the dashboard navigation callback,
        // instead of the shared text header.
        if (creditCards.isNotEmpty()) {
            item {
                with(CreditCardHeaderItem(onNavigateToCreditCardDashboard = onNavigateToCreditCardDashboard)) { Content() }
            }
            items(creditCards, key = { it.id }) { account ->
                AnimatedAccountCard(
                    account = account, zoneIndex = 3,
                    balance = snapshot?.accountBalances?.get(account.id) ?: 0L,
                    onEdit = { onEdit(account) }, onDelete = { onDelete(account) }
                )
            }
            item { Spacer(modifier = Modifier.height(8.dp)) }
        }

        // This last section adds no trailing spacer; the bottom content padding follows it
        // instead.
        if (otherCreditLoans.isNotEmpty()) {
            item { AccountsZoneHeader("OTHER CREDIT & LOAN") }
            items(otherCreditLoans, key = { it.id }) { account ->
                AnimatedAccountCard(
                    account = account, zoneIndex = 4,
                    balance = snapshot?.accountBalances?.get(account.id) ?: 0L,
                    onEdit = { onEdit(account) }, onDelete = { onDelete(account) }
                )
            }
        }
    }
}
