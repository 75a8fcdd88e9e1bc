/*
 * Shows a loan ledger. It collects loans and active accounts from MainViewModel and works out the
 * active lent, borrowed and net totals plus a filtered list. These go to loanListContent inside a
 * pull-to-refresh Scaffold. Three dialogs hang off screen state: showAddLoanDialog creates a loan,
 * loanToRepay records a repayment and loanToDelete confirms removal. Each is set by the floating
 * button or a list callback and cleared on save or dismiss. Changes go out through
 * viewModel.createLoan, recordLoanRepayment and deleteLoan, and the screen redraws when the
 * collected flows emit again.
 */
package com.belnelor.moneymanager.ui.screens.loans

import android.Manifest
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.belnelor.moneymanager.autodetect.ContactHelper
import com.belnelor.moneymanager.autodetect.PickPhoneContactContract
import com.belnelor.moneymanager.data.local.entity.LoanRecordEntity
import com.belnelor.moneymanager.data.local.entity.LoanStatus
import com.belnelor.moneymanager.data.local.entity.LoanType
import com.belnelor.moneymanager.domain.Account
import com.belnelor.moneymanager.domain.FinancialEngine
import com.belnelor.moneymanager.domain.model.AccountType
import com.belnelor.moneymanager.ui.components.BackNavigationIcon
import com.belnelor.moneymanager.ui.components.DraggableFloatingActionButton
import com.belnelor.moneymanager.ui.theme.expenseRed
import com.belnelor.moneymanager.ui.theme.successGreen
import com.belnelor.moneymanager.ui.theme.zestGoldPrimary
import com.belnelor.moneymanager.ui.viewmodel.MainViewModel
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LoanManagerScreen(
    viewModel: MainViewModel,
    onNavigateBack: () -> Unit
) {
    // Everything below is recomputed from these collected snapshots on each recomposition, so
    // totals and the filtered list follow the flows without extra caching.
    val loans by viewModel.allLoans.collectAsState()
    val accounts by viewModel.activeAccounts.collectAsState()
    val categories by viewModel.activeCategories.collectAsState()
    val context = LocalContext.current

    // The filter lives in remembered state and changes only through the onFilterChange callback
    // given to loanListContent.
    var selectedFilter by remember { mutableStateOf(LoanFilter.ALL) }
    var showAddLoanDialog by remember { mutableStateOf(false) }
    // A non-null value here is what opens the repayment dialog further down. Setting it back to
    // null is the only way that dialog closes.
    var loanToRepay by remember { mutableStateOf<LoanRecordEntity?>(null) }
    // This works the same way for the delete confirmation: a non-null loan shows the dialog, and
    // null hides it.
    var loanToDelete by remember { mutableStateOf<LoanRecordEntity?>(null) }
    // It is kept as a MutableState holder rather than a delegated var, so the whole holder can be
    // handed to refreshLoans together with the context.
    val isRefreshing = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Compute summary totals
    val totalLentPaise = loans.filter { it.type == LoanType.LENT && it.status == LoanStatus.ACTIVE }.sumOf { it.remainingBalancePaise }
    // Only ACTIVE loans count toward either total, so settled loans never move the summary.
    // Remaining balance is summed, not the original amount.
    val totalBorrowedPaise = loans.filter { it.type == LoanType.BORROWED && it.status == LoanStatus.ACTIVE }.sumOf { it.remainingBalancePaise }
    // Positive means more is owed to the user than by them. Example: active lent balances of 50000
    // and 20000 paise against one borrowed balance of 30000 paise give 70000 − 30000 = 40000 paise
    // net.
    val netBalancePaise = totalLentPaise - totalBorrowedPaise

    // The filter drives the list only; the three totals above are always computed from every loan,
    // whatever filter is chosen.
    val filteredLoans = loans.filter { l ->
        when (selectedFilter) {
            // ALL is the one case that keeps settled loans together with active ones of both
            // types.
            LoanFilter.ALL -> true
            // LENT and BORROWED show only active loans of that type. A settled loan of either type
            // appears under SETTLED or ALL.
            LoanFilter.LENT -> l.type == LoanType.LENT && l.status == LoanStatus.ACTIVE
            LoanFilter.BORROWED -> l.type == LoanType.BORROWED && l.status == LoanStatus.ACTIVE
            // SETTLED ignores type, so settled loans of both kinds are listed together.
            LoanFilter.SETTLED -> l.status == LoanStatus.SETTLED
        }
    }

    val dateFormat = remember { SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH) }

    // The floating button only sets showAddLoanDialog. The dialogs themselves are composed after
    // the Scaffold at the top level of this function, so they draw over it.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { },
                navigationIcon = { BackNavigationIcon(onNavigateBack = onNavigateBack) }
            )
        },
        floatingActionButton = {
            DraggableFloatingActionButton(
                onClick = { showAddLoanDialog = true },
                containerColor = zestGoldPrimary,
                contentColor = Color.Black
            ) { Icon(Icons.Default.Add, contentDescription = "Add") }
        }
    ) { padding ->
        PullToRefreshBox(
            isRefreshing = isRefreshing.value,
            onRefresh = {
                scope.launch { refreshLoans(viewModel, context, isRefreshing) }
            },
            modifier = Modifier.fillMaxSize().padding(padding)
        ) {
            // The list gets values plus callbacks that just store a loan in state. Repay and
            // delete never act directly; they open the matching dialog.
            loanListContent(
                netBalancePaise = netBalancePaise,
                filteredLoans = filteredLoans,
                context = context,
                totalLentPaise = totalLentPaise,
                totalBorrowedPaise = totalBorrowedPaise,
                selectedFilter = selectedFilter,
                onFilterChange = { f -> selectedFilter = f },
                onRepay = { l -> loanToRepay = l },
                onDelete = { l -> loanToDelete = l }
            )
        }
    }

    // ── ADD LOAN DIALOG ──
    if (showAddLoanDialog) {
        // These remembers sit inside the if block, so closing the dialog drops them from
        // composition. Reopening it always starts with empty fields and type LENT.
        var personName by remember { mutableStateOf("") }
        var amountStr by remember { mutableStateOf("") }
        var personPhone by remember { mutableStateOf("") }
        var loanType by remember { mutableStateOf(LoanType.LENT) }
        var loanRemarks by remember { mutableStateOf("") }
        // Lending takes money out of an asset account or a credit card, while borrowing deposits
        // only into an asset account. If no account qualifies, ifEmpty falls back to the full
        // active list, so the menu is empty only when there are no accounts at all.
        val eligibleAccountsForLoan = remember(loanType, accounts) {
            when (loanType) {
                LoanType.LENT -> accounts.filter { it.accountType.isAsset || it.accountType == AccountType.CREDIT_CARD }.ifEmpty { accounts }
                LoanType.BORROWED -> accounts.filter { it.accountType.isAsset }.ifEmpty { accounts }
            }
        }
        // An empty id means nothing is chosen yet. The effect below fills it in, and at save time
        // a blank id becomes a null relatedAccountId.
        var selectedLoanAccountId by remember { mutableStateOf("") }
        var loanAccountExpanded by remember { mutableStateOf(false) }

        // This re-runs when the type or eligible list changes, and replaces the choice when it is
        // blank or no longer allowed. Example: a credit card picked under LENT is not in the
        // BORROWED list, so switching type moves the choice to the first asset account.
        LaunchedEffect(loanType, eligibleAccountsForLoan) {
            if (selectedLoanAccountId.isBlank() || eligibleAccountsForLoan.none { it.id == selectedLoanAccountId }) {
                selectedLoanAccountId = eligibleAccountsForLoan.firstOrNull()?.id ?: ""
            }
        }

        // This can be null for a frame before the effect has run, or when no account exists. The
        // field label then shows an empty name.
        val selectedLoanAccount = eligibleAccountsForLoan.firstOrNull { it.id == selectedLoanAccountId }

        // The picker returns a contact uri, or null when cancelled, in which case nothing happens.
        // ContactHelper gives back a pair with the name first and the phone second.
        val contactLauncher = rememberLauncherForActivityResult(
            contract = remember { PickPhoneContactContract() }
        ) { uri ->
            if (uri != null) {
                val pair = ContactHelper.getContactDetails(context, uri)
                // A blank name or phone from the contact leaves the text the user already typed,
                // so a contact without a number keeps a typed phone.
                if (!pair.first.isNullOrBlank()) personName = pair.first!!
                if (!pair.second.isNullOrBlank()) personPhone = pair.second!!
                
                // The toast names the contact, falling back to the phone number when there is no
                // name. If both are missing, it asks for manual entry instead.
                val displayText = pair.first ?: pair.second
                if (!displayText.isNullOrBlank()) {
                    Toast.makeText(context, "✅ Contact: $displayText", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(context, "⚠️ Contact details not found. Please enter name manually.", Toast.LENGTH_SHORT).show()
                }
            }
        }

        val permissionLauncher = rememberLauncherForActivityResult(
            contract = ActivityResultContracts.RequestPermission()
        ) { isGranted ->
            contactLauncher.launch(null)
        }

        // The permission is checked first. When READ_CONTACTS is already granted, the picker opens
        // at once; otherwise the system permission prompt is shown through permissionLauncher.
        val openContactPicker = {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                contactLauncher.launch(null)
            } else {
                permissionLauncher.launch(Manifest.permission.READ_CONTACTS)
            }
        }

        AlertDialog(
            onDismissRequest = { showAddLoanDialog = false },
            title = { },
            text = {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 460.dp)
                        .verticalScroll(rememberScrollState())
                ) {
                    // Side selector
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // The two buttons act as a segmented toggle. Only the selected side gets
                        // its colour (green for LENT, red for BORROWED), and tapping one sets
                        // loanType, which re-keys the eligible account list.
                        Button(
                            onClick = { loanType = LoanType.LENT },
                            modifier = Modifier.weight(1f),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = if (loanType == LoanType.LENT) successGreen else MaterialTheme.colorScheme.surfaceVariant,
                                contentColor = if (loanType == LoanType.LENT) Color.White else MaterialTheme.colorScheme.onSurface
                            ),
                            shape = RoundedCornerShape(8.dp)
                        ) {
                            Text("Given")
                        }
                        Button(
                            onClick = { loanType = LoanType.BORROWED },
                            modifier = Modifier.weight(1f),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = if (loanType == LoanType.BORROWED) expenseRed else MaterialTheme.colorScheme.surfaceVariant,
                                contentColor = if (loanType == LoanType.BORROWED) Color.White else MaterialTheme.colorScheme.onSurface
                            ),
                            shape = RoundedCornerShape(8.dp)
                        ) {
                            Text("Borrowed")
                        }
                    }

                    Spacer(Modifier.height(10.dp))
                    
                    // Main contact picker button
                    OutlinedButton(
                        onClick = { openContactPicker() },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.outlinedButtonColors(
                            contentColor = zestGoldPrimary
                        )
                    ) {
                        Text("Pick from contacts")
                    }

                    Spacer(Modifier.height(10.dp))

                    // Person's Name
                    OutlinedTextField(
                        value = personName,
                        onValueChange = { personName = it },
                        label = { },
                        placeholder = { },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        shape = RoundedCornerShape(10.dp),
                        trailingIcon = {
                            IconButton(onClick = { openContactPicker() }) {
                                Icon(Icons.Default.Person, contentDescription = "Pick contact", tint = zestGoldPrimary)
                            }
                        }
                    )
                    
                    Spacer(Modifier.height(8.dp))
                    
                    // Phone Number
                    OutlinedTextField(
                        value = personPhone,
                        onValueChange = { personPhone = it },
                        label = { },
                        placeholder = { },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        shape = RoundedCornerShape(10.dp),
                        trailingIcon = {
                            IconButton(onClick = { openContactPicker() }) {
                                Icon(Icons.Default.Person, contentDescription = "Pick contact", tint = zestGoldPrimary)
                            }
                        }
                    )

                    Spacer(Modifier.height(8.dp))

                    // The amount is kept as raw text and is parsed only on confirm, so invalid
                    // input shows up only when Add is pressed.
                    OutlinedTextField(
                        value = amountStr,
                        onValueChange = { amountStr = it },
                        label = { },
                        placeholder = { },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        shape = RoundedCornerShape(10.dp)
                    )

                    Spacer(Modifier.height(8.dp))
                    ExposedDropdownMenuBox(
                        expanded = loanAccountExpanded,
                        onExpandedChange = { loanAccountExpanded = it }
                    ) {
                        // The field is read-only and anchored as PrimaryNotEditable, so tapping it
                        // only opens the menu. Its label changes with loanType to say whether
                        // money leaves or enters the chosen account.
                        OutlinedTextField(
                            value = if (loanType == LoanType.LENT) "Account (Deduct money from - ${selectedLoanAccount?.name ?: ""})" else "Account (Deposit money to - ${selectedLoanAccount?.name ?: ""})",
                            onValueChange = {},
                            readOnly = true,
                            modifier = Modifier.menuAnchor(MenuAnchorType.PrimaryNotEditable, true).fillMaxWidth(),
                            singleLine = true,
                            shape = RoundedCornerShape(10.dp),
                            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = loanAccountExpanded) }
                        )
                        ExposedDropdownMenu(
                            expanded = loanAccountExpanded,
                            onDismissRequest = { loanAccountExpanded = false }
                        ) {
                            // Picking an item stores only the account id and collapses the menu.
                            // The displayed name is looked up again through selectedLoanAccount.
                            eligibleAccountsForLoan.forEach { account ->
                                DropdownMenuItem(
                                    text = {
                                        Column {
                                            Text(account.name)
                                            Text(
                                                text = account.accountType.displayName,
                                                style = MaterialTheme.typography.labelSmall,
                                                color = MaterialTheme.colorScheme.onSurfaceVariant
                                            )
                                        }
                                    },
                                    onClick = {
                                        selectedLoanAccountId = account.id
                                        loanAccountExpanded = false
                                    }
                                )
                            }
                        }
                    }

                    Spacer(Modifier.height(8.dp))
                    // This hint agrees with the toggle: BORROWED is tinted green because it adds
                    // to the chosen account, and LENT red because it takes from it.
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(8.dp),
                        color = if (loanType == LoanType.BORROWED) successGreen.copy(alpha = 0.14f) else expenseRed.copy(alpha = 0.14f)
                    ) {
                        Text(
                            text = if (loanType == LoanType.BORROWED) "Borrowing increases balance" else "Giving decreases balance",
                            style = MaterialTheme.typography.labelSmall,
                            color = if (loanType == LoanType.BORROWED) successGreen else expenseRed,
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 8.dp),
                            fontWeight = FontWeight.SemiBold
                        )
                    }

                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(
                        value = loanRemarks,
                        onValueChange = { loanRemarks = it },
                        label = { },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        shape = RoundedCornerShape(10.dp)
                    )

                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        if (personName.trim().isNotEmpty() && FinancialEngine.parseRupeesToPaise(amountStr) > 0) {
                            // The amount is parsed again after the guard has passed, and
                            // createLoan receives the trimmed name and phone plus the remarks as a
                            // trimmed string that may be empty.
                            val paise = FinancialEngine.parseRupeesToPaise(amountStr)
                            viewModel.createLoan(
                                personName = personName.trim(),
                                personPhone = personPhone.trim(),
                                type = loanType,
                                principalPaise = paise,
                                accountId = selectedLoanAccountId.ifBlank { null },
                                notes = loanRemarks.trim()
                            )
                            // The toast wording follows the loan type, for example "Given" with
                            // "to" for LENT and "Borrowed" with "from" for BORROWED, and the
                            // amount is formatted back from paise.
                            Toast.makeText(context, if (loanType == LoanType.LENT) "Karza Recorded: Given ${FinancialEngine.formatRupees(paise)} to ${personName.trim()}" else "Karza Recorded: Borrowed ${FinancialEngine.formatRupees(paise)} from ${personName.trim()}", Toast.LENGTH_SHORT).show()
                            // Closing happens only on the valid branch, so a failed check keeps
                            // everything the user typed.
                            showAddLoanDialog = false
                        } else {
                            // This branch is taken when the trimmed name is empty or the parsed
                            // amount is zero or less.
                            Toast.makeText(context, "Please enter name and valid amount", Toast.LENGTH_SHORT).show()
                        }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = zestGoldPrimary)
                ) {
                    Text("Add")
                }
            },
            dismissButton = {
                TextButton(onClick = { showAddLoanDialog = false }) {
                    Text("Cancel")
                }
            }
        )
    }

    // ── REPAYMENT RECORD DIALOG ──
    loanToRepay?.let { loan ->
        var repayAmountStr by remember(loan) { mutableStateOf("") }
        // Keying these remembers on the loan resets the amount and notes whenever a different loan
        // is opened for repayment.
        var repayNotes by remember(loan) { mutableStateOf("") }
        // This mirrors the add dialog with the directions swapped. A repayment on a LENT loan is
        // deposited into an asset account, while a BORROWED loan may be paid from an asset account
        // or a credit card. Both fall back to all accounts when the filter leaves none.
        val eligibleRepaymentAccounts = remember(loan, accounts) {
            when (loan.type) {
                LoanType.LENT -> accounts.filter { it.accountType.isAsset }.ifEmpty { accounts }
                LoanType.BORROWED -> accounts.filter { it.accountType.isAsset || it.accountType == AccountType.CREDIT_CARD }.ifEmpty { accounts }
            }
        }
        var selectedRepayAccountId by remember(loan) { mutableStateOf("") }
        var repayAccountExpanded by remember { mutableStateOf(false) }

        // The same self-correcting default as the add dialog: a blank choice, or one outside the
        // eligible list, becomes the first eligible account, or empty when there are none.
        LaunchedEffect(loan, eligibleRepaymentAccounts) {
            if (selectedRepayAccountId.isBlank() || eligibleRepaymentAccounts.none { it.id == selectedRepayAccountId }) {
                selectedRepayAccountId = eligibleRepaymentAccounts.firstOrNull()?.id ?: ""
            }
        }

        val selectedRepayAccount = eligibleRepaymentAccounts.firstOrNull { it.id == selectedRepayAccountId }

        AlertDialog(
            onDismissRequest = { loanToRepay = null },
            title = {
                Text("Record Repayment (${loan.personName})", fontWeight = FontWeight.Bold)
            },
            text = {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 420.dp)
                        .verticalScroll(rememberScrollState())
                ) {
                    // The due amount comes from the loan captured when the dialog opened, so it
                    // stays fixed while the dialog is open.
                    Text(
                        text = "Remaining Due: ${FinancialEngine.formatRupees(loan.remainingBalancePaise)}",
                        color = zestGoldPrimary,
                        fontWeight = FontWeight.SemiBold
                    )
                    Spacer(Modifier.height(10.dp))
                    OutlinedTextField(
                        value = repayAmountStr,
                        onValueChange = { repayAmountStr = it },
                        label = { },
                        placeholder = { },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        shape = RoundedCornerShape(10.dp)
                    )
                    Spacer(Modifier.height(10.dp))
                    ExposedDropdownMenuBox(
                        expanded = repayAccountExpanded,
                        onExpandedChange = { repayAccountExpanded = it }
                    ) {
                        // The label flips with the loan type: money is deposited for a LENT loan,
                        // and paid from the account for a BORROWED loan.
                        OutlinedTextField(
                            value = if (loan.type == LoanType.LENT) "Account (Deposit repayment to - ${selectedRepayAccount?.name ?: ""})" else "Account (Pay from - ${selectedRepayAccount?.name ?: ""})",
                            onValueChange = {},
                            readOnly = true,
                            modifier = Modifier.menuAnchor(MenuAnchorType.PrimaryNotEditable, true).fillMaxWidth(),
                            singleLine = true,
                            shape = RoundedCornerShape(10.dp),
                            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = repayAccountExpanded) }
                        )
                        ExposedDropdownMenu(
                            expanded = repayAccountExpanded,
                            onDismissRequest = { repayAccountExpanded = false }
                        ) {
                            eligibleRepaymentAccounts.forEach { account ->
                                DropdownMenuItem(
                                    text = {
                                        Column {
                                            Text(account.name)
                                            Text(
                                                text = account.accountType.displayName,
                                                style = MaterialTheme.typography.labelSmall,
                                                color = MaterialTheme.colorScheme.onSurfaceVariant
                                            )
                                        }
                                    },
                                    onClick = {
                                        selectedRepayAccountId = account.id
                                        repayAccountExpanded = false
                                    }
                                )
                            }
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                    // Green for LENT because recovering money adds to the chosen account, and red
                    // for BORROWED because repaying takes from it.
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(8.dp),
                        color = if (loan.type == LoanType.LENT) successGreen.copy(alpha = 0.14f) else expenseRed.copy(alpha = 0.14f)
                    ) {
                        Text(
                            text = if (loan.type == LoanType.LENT) "Recovering increases balance" else "Repaying decreases balance",
                            style = MaterialTheme.typography.labelSmall,
                            color = if (loan.type == LoanType.LENT) successGreen else expenseRed,
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 8.dp),
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(
                        value = repayNotes,
                        onValueChange = { repayNotes = it },
                        label = { },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        shape = RoundedCornerShape(10.dp)
                    )
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        val pay = FinancialEngine.parseRupeesToPaise(repayAmountStr)
                        if (pay > 0) {
                            // The account id is passed as null when blank, and notes as null when
                            // blank after trimming. Example: entering "  " as notes sends null
                            // rather than an empty string.
                            viewModel.recordLoanRepayment(loan, pay, selectedRepayAccountId.ifBlank { null }, repayNotes.trim().ifBlank { null })
                            Toast.makeText(context, "Repayment of ${FinancialEngine.formatRupees(pay)} recorded", Toast.LENGTH_SHORT).show()
                            // Clearing loanToRepay is what closes the dialog, and it happens only
                            // after a positive amount has been sent.
                            loanToRepay = null
                        } else {
                            // This branch is taken when the parsed amount is zero or negative, and
                            // the dialog stays open with the typed text.
                            Toast.makeText(context, "Enter a valid repayment amount", Toast.LENGTH_SHORT).show()
                        }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = successGreen)
                ) {
                    Text("Save")
                }
            },
            dismissButton = {
                TextButton(onClick = { loanToRepay = null }) {
                    Text("Cancel")
                }
            }
        )
    }

    // ── DELETE CONFIRMATION ──
    loanToDelete?.let { loan ->
        AlertDialog(
            onDismissRequest = { loanToDelete = null },
            title = { },
            text = { Text("Are you sure you want to delete the karza record for '${loan.personName}'?") },
            confirmButton = {
                Button(
                    onClick = {
                        viewModel.deleteLoan(loan)
                        Toast.makeText(context, "Karza record deleted", Toast.LENGTH_SHORT).show()
                        loanToDelete = null
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = expenseRed)
                ) {
                    // Deletion goes straight to viewModel.deleteLoan with the loan captured when
                    // the dialog opened. The row shown comes from allLoans, so it goes away only
                    // when that flow emits without it.
                    Text("Delete")
                }
            },
            dismissButton = {
                TextButton(onClick = { loanToDelete = null }) {
                    // Cancel and dismissing outside the dialog both just clear loanToDelete, and
                    // the record is left untouched.
                    Text("Cancel")
                }
            }
        )
    }
}
