/*
 * Collects an income entry (amount, income source, receiving asset account and optional notes) and
 * hands it to MainViewModel.addIncome, then navigates back. Accounts and income sources come from
 * the view model's state flows; accounts are narrowed to assets, and both selections default to
 * the first entry through launched effects. All form and dialog state lives in remembered
 * variables inside this one composable. The save handler checks the amount, then the account,
 * derives a payment channel from the account type and calls the view model. Two dialogs share that
 * state: one adds, lists and deletes income sources, the other wraps CreateAccountDialog to add a
 * payment account.
 */
package com.belnelor.moneymanager.ui.screens.add_transaction

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnelor.moneymanager.data.local.entity.IncomeSourceEntity
import com.belnelor.moneymanager.domain.Account
import com.belnelor.moneymanager.domain.FinancialEngine
import com.belnelor.moneymanager.domain.model.AccountType
import com.belnelor.moneymanager.domain.model.PaymentChannel
import com.belnelor.moneymanager.ui.components.BackNavigationIcon
import com.belnelor.moneymanager.ui.screens.accounts.CreateAccountDialog
import com.belnelor.moneymanager.ui.theme.ExpenseRed
import com.belnelor.moneymanager.ui.theme.SuccessGreen
import com.belnelor.moneymanager.ui.theme.ZestGoldPrimary
import com.belnelor.moneymanager.ui.viewmodel.MainViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Income entry screen.
 * Allows custom source creation and custom payment mode creation.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddIncomeScreen(
    viewModel: MainViewModel,
    onNavigateBack: () -> Unit
) {
    // Both lists are collected as Compose state, so any new emission recomposes the screen and
    // re-derives the asset list and the selected objects below.
    val accounts by viewModel.activeAccounts.collectAsState()
    // createAccount checks duplicates against allAccounts, which follows the database only while collected.
    viewModel.allAccounts.collectAsState()
    val incomeSources by viewModel.incomeSources.collectAsState()
    // The context is captured once here so the click handlers below can raise toasts; lambdas
    // cannot read composition locals themselves.
    val context = LocalContext.current

    // Field state variables
    var amountStr by remember { mutableStateOf("") }
    var notes by remember { mutableStateOf("") }

    // Selected item IDs
    val selectedSourceIdState = remember { mutableStateOf<String?>(null) } // null means "Other Income"
    var selectedSourceId by selectedSourceIdState
    // Only ids are stored, not the entities, so a refreshed list from the flow is looked up again
    // on every recomposition rather than holding onto stale objects.
    val selectedAccountIdState = remember { mutableStateOf<String?>(null) }
    var selectedAccountId by selectedAccountIdState

    // By default select the first income source and the first asset account
    val assetAccounts: List<Account> = accounts.filter { it.accountType.isAsset }
    // Runs whenever the income source list changes, and fills a selection only while none is held.
    // For example, with sources [A, B] and nothing selected, A's id becomes selected; a later
    // emission of [B, A] leaves A in place.
    LaunchedEffect(incomeSources) {
        if (selectedSourceId == null && incomeSources.isNotEmpty()) {
            selectedSourceId = incomeSources.first().id
        }
    }

    // assetAccounts is rebuilt on every recomposition, but list keys compare by contents, so this
    // effect restarts only when the asset accounts themselves change. It never overrides an
    // account the user has already chosen.
    LaunchedEffect(assetAccounts) {
        if (selectedAccountId == null && assetAccounts.isNotEmpty()) {
            selectedAccountId = assetAccounts.first().id
        }
    }

    // Returns null when the id is unset or no longer in the list, such as after the source is
    // deleted. The save handler then records the entry as "Other Income" with no source id.
    val selectedSource = incomeSources.find { it.id == selectedSourceId }
    // Because lookup is against assetAccounts only, an id that stops being an asset account
    // resolves to null, and saving is then blocked by the account check.
    val selectedAccount = assetAccounts.find { it.id == selectedAccountId }

    // Dropdown expansion visibility
    val sourceDropdownExpandedState = remember { mutableStateOf(false) }
    var sourceDropdownExpanded by sourceDropdownExpandedState
    val paymentModeDropdownExpandedState = remember { mutableStateOf(false) }
    var paymentModeDropdownExpanded by paymentModeDropdownExpandedState

    // Modals/Dialogs visibility variables
    var showAddSourceDialog by remember { mutableStateOf(false) }
    // These two flags only open the source dialog and the account dialog declared after the
    // Scaffold; the dialogs' own buttons reset them to false.
    var showAddPaymentModeDialog by remember { mutableStateOf(false) }

    // Date formatted for the form
    val currentFormattedDate = remember {
        // The pattern is English-locale day, short month, year and 12-hour time, for example "05
        // Mar 2025, 02:30 PM". Being inside remember, it is computed once per entry into the
        // screen and does not tick while the form stays open.
        val dateFormat = SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.ENGLISH)
        dateFormat.format(Date())
    }

    // The dialogs are declared after this Scaffold, outside its content, so they show as separate
    // windows over the form.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { appBarTitle() },
                navigationIcon = { BackNavigationIcon(onNavigateBack) }
            )
        }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(horizontal = 16.dp)
                .verticalScroll(rememberScrollState())
        ) {
            Spacer(modifier = Modifier.height(10.dp))

            // 1. Amount Field
            OutlinedTextField(
                value = amountStr,
                onValueChange = { amountStr = it },
                modifier = Modifier.fillMaxWidth(),
                label = { amountLabel() },
                placeholder = { amountPlaceholder() },
                singleLine = true,
                shape = RoundedCornerShape(12.dp)
            )

            Spacer(modifier = Modifier.height(16.dp))

            // 2. Income Source Dropdown
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The weight on the box lets the dropdown take all the row width left after the
                // fixed-size add button.
                ExposedDropdownMenuBox(
                    expanded = sourceDropdownExpanded,
                    onExpandedChange = { sourceDropdownExpanded = it },
                    modifier = Modifier.weight(1f)
                ) {
                    // The current id and resolved source are passed down together so the menu can
                    // show the label and mark the active item from the same recomposition.
                    sourceDropdownMenu(
                        selectedSource = selectedSource,
                        sourceDropdownExpanded = sourceDropdownExpandedState,
                        incomeSources = incomeSources,
                        selectedSourceId = selectedSourceIdState
                    )
                }

                Spacer(modifier = Modifier.width(8.dp))

                // Plus icon button to add an income source
                FilledIconButton(
                    onClick = { showAddSourceDialog = true },
                    shape = RoundedCornerShape(12.dp),
                    colors = IconButtonDefaults.filledIconButtonColors(
                        containerColor = ZestGoldPrimary
                    )
                ) {
                    addSourceIcon()
                }
            }

            Spacer(modifier = Modifier.height(16.dp))

            // 3. Payment Mode/Account Dropdown
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                ExposedDropdownMenuBox(
                    expanded = paymentModeDropdownExpanded,
                    onExpandedChange = { paymentModeDropdownExpanded = it },
                    modifier = Modifier.weight(1f)
                ) {
                    // Receives the asset-filtered list, so liability-type accounts never appear as
                    // a receiving payment mode.
                    ReceivingAccountDropdownContent(
                        selectedAccount = selectedAccount,
                        paymentModeDropdownExpanded = paymentModeDropdownExpandedState,
                        assetAccounts = assetAccounts,
                        selectedAccountId = selectedAccountIdState
                    )
                }

                Spacer(modifier = Modifier.width(8.dp))

                // Add payment button (opens account creation modal)
                FilledIconButton(
                    onClick = { showAddPaymentModeDialog = true },
                    shape = RoundedCornerShape(12.dp),
                    colors = IconButtonDefaults.filledIconButtonColors(
                        containerColor = ZestGoldPrimary
                    )
                ) {
                    addPaymentModeIcon()
                }
            }

            Spacer(modifier = Modifier.height(16.dp))

            // 4. Date Field (read-only)
            OutlinedTextField(
                value = currentFormattedDate,
                onValueChange = {},
                modifier = Modifier.fillMaxWidth(),
                readOnly = true,
                label = { dateLabel() },
                shape = RoundedCornerShape(12.dp)
            )

            Spacer(modifier = Modifier.height(16.dp))

            // 5. Notes Input
            OutlinedTextField(
                value = notes,
                onValueChange = { notes = it },
                modifier = Modifier.fillMaxWidth(),
                label = { notesLabel() },
                shape = RoundedCornerShape(12.dp)
            )

            Spacer(modifier = Modifier.height(26.dp))

            // Action Buttons Row
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Cancel leaves without calling the view model, so the typed amount and notes are
                // simply dropped with this composable's state.
                OutlinedButton(
                    onClick = onNavigateBack,
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(12.dp)
                ) {
                    cancelButtonText()
                }

                // The checks run in a fixed order (amount first, then account), and each failure
                // shows one toast and returns from the click only, leaving the form open with its
                // values intact.
                Button(
                    onClick = {
                        val amountPaise = FinancialEngine.parseRupeesToPaise(amountStr)
                        if (amountPaise <= 0L) {
                            // Any parsed value of zero or below is rejected here, so a zero amount
                            // never reaches addIncome.
                            Toast.makeText(context, "Please enter a valid positive amount", Toast.LENGTH_SHORT).show()
                            return@Button
                        }
                        val source = selectedSource
                        val account = selectedAccount
                        if (account == null) {
                            // A source is optional but an account is required: with no asset
                            // accounts at all, the user must first create one through the add
                            // button beside the dropdown.
                            Toast.makeText(context, "Please select receiving payment mode/account", Toast.LENGTH_SHORT).show()
                            return@Button
                        }

                        // Default payment channel corresponding to the selected account
                        val channel = when (account.accountType) {
                            AccountType.CASH -> PaymentChannel.CASH
                            // WALLET and UPI_CHANNEL both map to the wallet channel. Every other
                            // asset type, such as SAVINGS or BANK, falls through to BANK_TRANSFER,
                            // so a SAVINGS account records the income as a bank transfer.
                            AccountType.WALLET, AccountType.UPI_CHANNEL -> PaymentChannel.WALLET
                            else -> PaymentChannel.BANK_TRANSFER
                        }

                        viewModel.addIncome(
                            amountPaise = amountPaise,
                            incomeSourceId = source?.id,
                            incomeSourceName = source?.name ?: "Other Income",
                            categoryName = null,
                            categoryId = null,
                            receivingAccountId = account.id,
                            paymentChannel = channel,
                            notes = notes.ifBlank { null },
                            receiptPath = null
                        )
                        Toast.makeText(context, "Income saved: ${FinancialEngine.formatRupees(amountPaise)}", Toast.LENGTH_SHORT).show()
                        onNavigateBack()
                    },
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = SuccessGreen
                    )
                ) {
                    saveButtonText()
                }
            }
        }
    }

    // Dialog for income source creation and deletion
    if (showAddSourceDialog) {
        // State remembered inside this if-block is dropped when the dialog closes, so reopening it
        // starts with an empty name field and no pending deletion.
        var newSourceName by remember { mutableStateOf("") }
        val sourceToDeleteState = remember { mutableStateOf<IncomeSourceEntity?>(null) }
        var sourceToDelete by sourceToDeleteState

        // Both the outside-tap dismissal and the confirm button only clear the flag. Sources are
        // saved the moment their Add button is pressed, so closing the dialog discards nothing but
        // text not yet added.
        AlertDialog(
            onDismissRequest = { showAddSourceDialog = false },
            confirmButton = {
                TextButton(onClick = { showAddSourceDialog = false }) {
                    dismissButtonText()
                }
            },
            title = { addSourceDialogTitle() },
            text = {
                Column(modifier = Modifier.fillMaxWidth()) {
                    // The visible labels in this dialog mix English with Hindi text; keep both
                    // parts when editing them.
                    Text("Add New Source (नया आय स्रोत):", fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(modifier = Modifier.height(4.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        OutlinedTextField(
                            value = newSourceName,
                            onValueChange = { newSourceName = it },
                            modifier = Modifier.weight(1f),
                            placeholder = { newSourceNamePlaceholder() },
                            singleLine = true,
                            shape = RoundedCornerShape(10.dp)
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Button(
                            onClick = {
                                val trimmed = newSourceName.trim()
                                if (trimmed.isNotEmpty()) {
                                    // The name is trimmed before the empty check, so input of only
                                    // spaces adds nothing. Duplicate names are not checked here
                                    // and go straight to createIncomeSource.
                                    viewModel.createIncomeSource(trimmed)
                                    Toast.makeText(context, "Added income source: $trimmed", Toast.LENGTH_SHORT).show()
                                    // Clearing the field after each add lets several sources be
                                    // entered in a row while the dialog stays open.
                                    newSourceName = ""
                                }
                            },
                            colors = ButtonDefaults.buttonColors(
                                containerColor = SuccessGreen
                            ),
                            shape = RoundedCornerShape(10.dp)
                        ) {
                            addSourceButtonText()
                        }
                    }
                    
                    Spacer(modifier = Modifier.height(14.dp))
                    
                    // The count is read from the collected flow, so it updates as soon as an added
                    // or deleted source shows up in incomeSources.
                    Text("Existing Sources (${incomeSources.size}):", fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(modifier = Modifier.height(6.dp))
                    
                    // List of income sources inside the dialog
                    LazyColumn(
                        modifier = Modifier.height(200.dp)
                    ) {
                        // Items are built by index and the full list is passed down along with the
                        // index, so the row reads its own entry from the same snapshot as the
                        // header count.
                        items(incomeSources.size) { index ->
                            incomeSourceItem(
                                incomeSources = incomeSources,
                                index = index,
                                selectedSourceId = selectedSourceId,
                                sourceToDelete = sourceToDeleteState
                            )
                        }
                    }
                }
            }
        )

        // Deletion confirmation dialog
        val src = sourceToDelete
        // The pending source is copied into a local val so the smart cast to non-null holds inside
        // the dialog lambdas, even though the delegated state could change.
        if (src != null) {
            // This confirmation dialog is declared after the source dialog, so it is drawn on top
            // of it, and it only exists while the source dialog is open.
            AlertDialog(
                onDismissRequest = { sourceToDelete = null },
                confirmButton = {
                    Button(
                        onClick = {
                            viewModel.deleteIncomeSource(src)
                            if (selectedSourceId == src.id) {
                                // Clearing the selection avoids pointing at a deleted id. Once
                                // incomeSources emits the shortened list, the launched effect
                                // above picks the first remaining source. If none remain, saves
                                // fall back to "Other Income".
                                selectedSourceId = null
                            }
                            Toast.makeText(context, "Deleted: ${src.name}", Toast.LENGTH_SHORT).show()
                            sourceToDelete = null
                        },
                        colors = ButtonDefaults.buttonColors(
                            containerColor = ExpenseRed
                        )
                    ) {
                        deleteButtonText()
                    }
                },
                dismissButton = {
                    TextButton(onClick = { sourceToDelete = null }) {
                        cancelDeleteButtonText()
                    }
                },
                title = { deleteDialogTitle() },
                text = { Text("Are you sure you want to delete '${src.name}'?") }
            )
        }
    }

    // Dialog for new payment mode / account creation
    if (showAddPaymentModeDialog) {
        // The new account is created through the view model but is not selected here;
        // selectedAccountId keeps its current value. The first account reaches the form only
        // through the default-selection effect, and only while no account is chosen. The type list
        // is limited to asset-style types, matching the asset filter used by the payment mode
        // dropdown.
        CreateAccountDialog(
            initialType = AccountType.SAVINGS,
            accountTypes = listOf(AccountType.SAVINGS, AccountType.BANK, AccountType.CASH, AccountType.WALLET),
            onDismiss = { showAddPaymentModeDialog = false },
            onConfirm = { name, type, balancePaise, issuer, last4, limitPaise, billingDay, dueDay ->
                viewModel.createAccount(
                    name, type, balancePaise, issuer, last4, limitPaise, billingDay, dueDay
                )
                Toast.makeText(context, "Payment mode '$name' created", Toast.LENGTH_SHORT).show()
                showAddPaymentModeDialog = false
            }
        )
    }
}
