/*
 * The Accounts tab: the list of accounts by section inside a pull-to-refresh box, a floating button
 * that opens CreateAccountDialog, and the edit and delete dialogs that the cards' icons open through
 * the editingAccount and accountToDelete holders.
 */
package com.belnelor.moneymanager.ui.screens.accounts

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.belnelor.moneymanager.domain.Account
import com.belnelor.moneymanager.domain.model.AccountType
import com.belnelor.moneymanager.ui.i18n.LanguageManager
import com.belnelor.moneymanager.ui.viewmodel.MainViewModel
import kotlinx.coroutines.launch

/**
 * PullToRefreshBox is experimental Material 3 API, hence the opt-in. The three dialogs are
 * composed after the Scaffold, each driven by its own state.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AccountsScreen(
    viewModel: MainViewModel,
    onNavigateToCreditCardDashboard: () -> Unit
) {
    // Only activeAccounts is listed. allAccounts below is collected with its value thrown away.
    val accounts by viewModel.activeAccounts.collectAsState()
    // createAccount checks duplicates against allAccounts, which follows the database only while collected.
    viewModel.allAccounts.collectAsState()
    // Used both by the list content and by the edit dialog, which looks up a card's summary in it.
    val snapshot by viewModel.dashboardSnapshot.collectAsState()
    val context = LocalContext.current
    // Tied to this composition, so a refresh still running is cancelled when the screen leaves.
    val scope = rememberCoroutineScope()
    // refreshAccounts receives the holder itself rather than its current value.
    val isRefreshing = remember { mutableStateOf(false) }
    // A non-null value shows EditAccountDialog, and clearing it closes the dialog. Kept as a
    // MutableState object so it can be handed to the click builders.
    val editingAccount = remember { mutableStateOf<Account?>(null) }
    // A non-null value shows the delete confirmation; only one account can be pending at a time.
    val accountToDelete = remember { mutableStateOf<Account?>(null) }
    var showCreateDialog by remember { mutableStateOf(false) }

    Scaffold(
        floatingActionButton = {
            FloatingActionButton(onClick = { showCreateDialog = true }) {
                Icon(Icons.Default.Add, contentDescription = LanguageManager.str("create_account"))
            }
        }
    ) { innerPadding ->
        PullToRefreshBox(
            isRefreshing = isRefreshing.value,
            onRefresh = { scope.launch { refreshAccounts(viewModel, context, isRefreshing) } },
            modifier = Modifier.padding(innerPadding)
        ) {
            // One edit and one delete click per section, in the list's section order.
            AccountsScreenPullToRefreshContent(
                accounts = accounts,
                snapshot = snapshot,
                onNavigateToCreditCardDashboard = onNavigateToCreditCardDashboard,
                onEdit = { acc ->
                    when (acc.accountType) {
                        // Each branch returns a function built from the account and the holder,
                        // and the trailing () calls it at once on the tap.
                        AccountType.CASH, AccountType.SAVINGS -> EditCashSavingsAccountClick(acc, editingAccount)
                        AccountType.BANK -> EditBankAccountClick(acc, editingAccount)
                        AccountType.WALLET, AccountType.UPI_CHANNEL -> EditWalletAccountClick(acc, editingAccount)
                        // Any account type not named above falls to the else branch.
                        AccountType.CREDIT_CARD -> EditCreditCardClick(acc, editingAccount)
                        else -> EditOtherCreditLoanClick(acc, editingAccount)
                    }()
                },
                onDelete = { acc ->
                    when (acc.accountType) {
                        // Same shape as onEdit: the chosen builder's function is invoked
                        // immediately, with accountToDelete as its holder.
                        AccountType.CASH, AccountType.SAVINGS -> DeleteCashSavingsAccountClick(acc, accountToDelete)
                        AccountType.BANK -> DeleteBankAccountClick(acc, accountToDelete)
                        AccountType.WALLET, AccountType.UPI_CHANNEL -> DeleteWalletAccountClick(acc, accountToDelete)
                        AccountType.CREDIT_CARD -> DeleteCreditCardClick(acc, accountToDelete)
                        else -> DeleteOtherCreditLoanClick(acc, accountToDelete)
                    }()
                }
            )
        }
    }

    if (showCreateDialog) {
        // The dialog always opens on BANK. Its eight values go straight to createAccount, and the
        // dialog then closes.
        CreateAccountDialog(
            initialType = AccountType.BANK,
            onDismiss = { showCreateDialog = false },
            onConfirm = { name, type, openingPaise, provider, last4, limitPaise, billingDay, dueDay ->
                viewModel.createAccount(name, type, openingPaise, provider, last4, limitPaise, billingDay, dueDay)
                showCreateDialog = false
            }
        )
    }

    // summary is null when no credit-card summary has this account's id.
    editingAccount.value?.let { acc ->
        EditAccountDialog(
            account = acc,
            summary = snapshot.creditCardSummaries.find { it.accountId == acc.id },
            onDismiss = { editingAccount.value = null },
            onConfirm = { updated ->
                viewModel.updateAccount(updated)
                editingAccount.value = null
            }
        )
    }

    // Confirm deletes and then clears the holder. Both dismissal paths clear it without deleting.
    accountToDelete.value?.let { acc ->
        AlertDialog(
            onDismissRequest = { accountToDelete.value = null },
            confirmButton = {
                Button(onClick = {
                    viewModel.deleteAccount(acc)
                    accountToDelete.value = null
                }) { Text(LanguageManager.str("delete")) }
            },
            dismissButton = { TextButton(onClick = { accountToDelete.value = null }) { Text(LanguageManager.str("cancel")) } },
            text = { Text("Are you sure you want to delete '${acc.name}'?") }
        )
    }
}
