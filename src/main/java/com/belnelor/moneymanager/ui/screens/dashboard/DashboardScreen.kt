/*
 * Builds the home dashboard in Jetpack Compose from state flows held by the view model and by
 * several app-wide managers, and recomposes whenever any of them emits. The pending transactions
 * are first collapsed into one entry per real transaction. A pull-to-refresh lazy list then shows
 * sections that depend on the dashboard preferences. Tapping Classify on a pending item stores it
 * in local state, which opens a dialog. In that dialog the user picks debit, credit or loan
 * handling, an account and a category, income source or loan. Confirm passes the choice to one of
 * three view-model classify calls.
 */
package com.belnelor.moneymanager.ui.screens.dashboard

import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnelor.moneymanager.auth.AuthManager
import com.belnelor.moneymanager.autodetect.AccountMatcher
import com.belnelor.moneymanager.autodetect.ContactHelper
import com.belnelor.moneymanager.autodetect.NotificationParserEngine
import com.belnelor.moneymanager.broadcast.BroadcastManager
import com.belnelor.moneymanager.data.local.DashboardPreferencesManager
import com.belnelor.moneymanager.data.local.UserProfileManager
import com.belnelor.moneymanager.data.local.entity.LoanStatus
import com.belnelor.moneymanager.data.local.entity.LoanType
import com.belnelor.moneymanager.domain.FinancialTransaction
import com.belnelor.moneymanager.domain.model.AccountType
import com.belnelor.moneymanager.domain.model.CategoryType
import com.belnelor.moneymanager.domain.model.PaymentChannel
import com.belnelor.moneymanager.domain.model.TransactionType
import com.belnelor.moneymanager.ui.theme.ExpenseRed
import com.belnelor.moneymanager.ui.theme.InfoBlue
import com.belnelor.moneymanager.ui.theme.SuccessGreen
import com.belnelor.moneymanager.ui.theme.ThemeManager
import com.belnelor.moneymanager.ui.theme.UiDensityManager
import com.belnelor.moneymanager.ui.theme.ZestGoldPrimary
import com.belnelor.moneymanager.ui.viewmodel.MainViewModel
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Dashboard screen: collects the app state, de-duplicates the pending transactions,
// lays out the pull-to-refresh list and shows the classification dialog.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DashboardScreen(
    viewModel: MainViewModel,
    onNavigateToAddExpense: () -> Unit,
    onNavigateToAddIncome: () -> Unit,
    onNavigateToTransfer: () -> Unit,
    onNavigateToPayCcBill: () -> Unit,
    onNavigateToTransactions: () -> Unit,
    onNavigateToSettings: () -> Unit,
    onNavigateToCreditCardDashboard: (() -> Unit)? = null,
    onNavigateToLoans: (() -> Unit)? = null
) {
    val context = LocalContext.current
    // Each collectAsState subscription turns its flow into Compose state, so a new emission from
    // any of these sources recomposes the whole screen and reruns any remember block keyed on the
    // value that changed.
    val snapshot by viewModel.dashboardSnapshot.collectAsState()
    val transactions by viewModel.allTransactions.collectAsState()
    val pendingTx by viewModel.pendingClassification.collectAsState()
    val userProfile = UserProfileManager.userProfile.collectAsState()
    val currentPeriodReport by viewModel.currentPeriodReport.collectAsState()
    val selectedPeriod by viewModel.selectedPeriod.collectAsState()
    val activeBroadcast by BroadcastManager.activeBroadcast.collectAsState()
    val allLoans by viewModel.allLoans.collectAsState()
    val authState = AuthManager.authState.collectAsState()
    val themeMode = ThemeManager.themeMode.collectAsState()
    val dashPrefs by DashboardPreferencesManager.preferences.collectAsState()
    val categories by viewModel.activeCategories.collectAsState()
    val incomeSources by viewModel.incomeSources.collectAsState()
    val activeAccounts by viewModel.activeAccounts.collectAsState()

    // Null means the classification dialog is closed; any non-null transaction opens it, and every
    // close path resets this to null.
    val selectedTxState = remember { mutableStateOf<FinancialTransaction?>(null) }
    var selectedTxToClassify by selectedTxState
    val coroutineScope = rememberCoroutineScope()
    val isSyncingSmsState = remember { mutableStateOf(false) }
    val isSyncingSms by isSyncingSmsState
    // Density values are read again on each composition and give the screen padding used by the
    // list below.
    val density = UiDensityManager.getValues()

    // De-duplicate pending items in the UI so mirrored copies of one transaction show only once
    val uniquePendingTx = remember(pendingTx) {
        // Keeps the first-seen copy of each transaction, so the order of sortedPending decides
        // which copy survives.
        val unique = mutableListOf<FinancialTransaction>()
        // Sorting puts the most reliable copies first: items with a bank reference number, then
        // items whose notes mention SMS, then the newest. The copy kept for a group is therefore
        // the one with a reference when such a copy exists.
        val sortedPending = pendingTx.sortedWith(
            compareByDescending<FinancialTransaction> { !it.bankReferenceNumber.isNullOrBlank() }
                .thenByDescending { it.notes?.contains("SMS", ignoreCase = true) == true }
                .thenByDescending { it.dateMillis }
        )
        // Compares each candidate with every item already kept, so the cost grows with the square
        // of the pending count.
        for (tx in sortedPending) {
            // A candidate is a duplicate when it matches any kept item under one of the two rules
            // below.
            val isDuplicate = unique.any { existing ->
                val bothHaveRefs = !existing.bankReferenceNumber.isNullOrBlank() &&
                        !tx.bankReferenceNumber.isNullOrBlank()

                // Rule one applies when both items carry a reference: they match only if the
                // references are equal ignoring case and the types agree. Two items with different
                // references are never merged, even when the amount and time match.
                if (bothHaveRefs) {
                    // Example: a kept item with reference "abc1" and a candidate with "ABC1", both
                    // EXPENSE, count as one transaction.
                    existing.bankReferenceNumber.equals(tx.bankReferenceNumber, ignoreCase = true) &&
                            existing.type == tx.type
                } else if (existing.amountPaise == tx.amountPaise &&
                    Math.abs(existing.dateMillis - tx.dateMillis) <= (25 * 60 * 1000)
                ) {
                    // Rule two applies when at least one item lacks a reference, the amount in
                    // paise is the same, and the times differ by at most 25 minutes (1,500,000
                    // ms). An item counts as authoritative when it has a reference or SMS in its
                    // notes.
                    val existingIsAuthoritative = !existing.bankReferenceNumber.isNullOrBlank() ||
                            existing.notes?.contains("SMS", ignoreCase = true) == true
                    // The candidate is dropped when the kept copy is authoritative and the
                    // candidate is not, even across types. Example: a kept EXPENSE with a
                    // reference and a plain INCOME of the same 50,000 paise ten minutes later
                    // collapse into one entry. Without authority, only the same type merges.
                    val txIsAuthoritative = !tx.bankReferenceNumber.isNullOrBlank() ||
                            tx.notes?.contains("SMS", ignoreCase = true) == true
                    (existingIsAuthoritative && !txIsAuthoritative) || existing.type == tx.type
                } else {
                    // A different amount, or a gap over 25 minutes with no two references to
                    // compare, always leaves both entries in place.
                    false
                }
            }
            if (!isDuplicate) unique.add(tx)
        }
        // The deduplicated list is recomputed only when the pendingTx list changes.
        unique
    }


    // Drives the refresh indicator of PullToRefreshBox; onRefresh sets it true and the finally
    // block always sets it back to false.
    val isRefreshingState = remember { mutableStateOf(false) }
    var isRefreshing by isRefreshingState
    val refreshScope = rememberCoroutineScope()


    // The box wraps the whole list, so a pull gesture anywhere on the dashboard starts the refresh
    // callback.
    PullToRefreshBox(
        isRefreshing = isRefreshing,
        onRefresh = {
            isRefreshing = true
            refreshScope.launch {
                try {
                    refreshDashboard(viewModel, context, isRefreshingState)
                } finally {
                    isRefreshing = false
                }
            }
        },
        modifier = Modifier.fillMaxSize()
    ) {

    // The 90 dp bottom padding leaves empty space under the last item. The horizontal padding and
    // top padding follow the density setting.
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(horizontal = density.screenPadding),
        contentPadding = PaddingValues(top = density.screenPadding, bottom = 90.dp)
    ) {
        item {
            with(DashboardItemContent(themeMode, authState, userProfile)) { invoke() }
        }
        // The delegated state is copied into a local so the null check smart-casts it for the item
        // lambda.
        val broadcast = activeBroadcast
        if (broadcast != null) {
            item {
                Card(Modifier.fillMaxWidth().padding(bottom = density.itemSpacing), content = BroadcastCardContent(broadcast, context))
            }
        }
        
        // The pending header, rows and spacer are emitted only when deduplication left at least
        // one entry. Otherwise the placeholder below takes their place.
        if (uniquePendingTx.isNotEmpty()) {
            item {
                Card(Modifier.fillMaxWidth()) {
                    DetectedTransactionsContent(coroutineScope, context, uniquePendingTx, isSyncingSmsState)
                }
            }
            // Each row's Classify button stores its transaction in selectedTxToClassify, which
            // opens the dialog further down on the next composition.
            items(uniquePendingTx) { tx ->
                Card(Modifier.fillMaxWidth().padding(top = 6.dp)) {
                    with(TransactionRowContent(tx, context, viewModel, selectedTxState)) { invoke() }
                }
            }
            item {
                Spacer(Modifier.height(8.dp))
            }
        }

        item {
            DashboardSection(translate("balance_sheet"), density) {
                DashboardAmountRow(translate("cash_and_savings"), snapshot.cashAndSavingsBalancePaise)
                DashboardAmountRow(translate("total_assets"), snapshot.totalTrackedAssetsPaise)
            }
        }

        // Shown only when nothing is pending; the text depends on isSyncingSms.
        if (uniquePendingTx.isEmpty()) {
            item {
                Text(if (isSyncingSms) "Syncing SMS..." else "No pending transactions")
            }
        }
        
        // Each section below is gated by a flag from DashboardPreferencesManager, so changing a
        // preference adds or removes list items on the next emission.
        if (dashPrefs.showMonthlySummary) {
            item {
                DashboardSection("${translate("monthly_summary")} \u2022 ${selectedPeriod.title}", density) {
                    DashboardAmountRow(translate("in_amount"), currentPeriodReport.totalIncomePaise, SuccessGreen)
                    DashboardAmountRow(translate("out_amount"), currentPeriodReport.totalExpensePaise, ExpenseRed)
                    DashboardAmountRow(translate("net_savings"), currentPeriodReport.netSavingsPaise)
                }
            }
        }
        
        if (dashPrefs.showCreditCards) {
            item {
                DashboardSection(translate("credit_cards_overview"), density, onNavigateToCreditCardDashboard) {
                    DashboardAmountRow(translate("total_outstanding"), snapshot.totalCreditCardOutstandingPaise, ExpenseRed)
                    DashboardAmountRow(translate("available_limit"), snapshot.totalCreditCardAvailableLimitPaise)
                }
            }
        }
        
        if (dashPrefs.showLoans) {
            item {
                val activeLoans = allLoans.filter { it.status == LoanStatus.ACTIVE }
                DashboardSection(translate("loan_tracker"), density, onNavigateToLoans) {
                    DashboardAmountRow("Given", activeLoans.filter { it.type == LoanType.LENT }.sumOf { it.remainingBalancePaise }, SuccessGreen)
                    DashboardAmountRow("Borrowed", activeLoans.filter { it.type == LoanType.BORROWED }.sumOf { it.remainingBalancePaise }, ExpenseRed)
                }
            }
        }
        
        // These four buttons only call the navigation callbacks; the screen does no work itself
        // before navigating.
        item {
            Row(Modifier.fillMaxWidth().padding(vertical = density.itemSpacing), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                val actionPadding = PaddingValues(horizontal = 4.dp)
                Button(onClick = onNavigateToAddExpense, Modifier.weight(1f), contentPadding = actionPadding) { Text("Expense") }
                Button(onClick = onNavigateToAddIncome, Modifier.weight(1f), contentPadding = actionPadding) { Text("Income") }
                Button(onClick = onNavigateToTransfer, Modifier.weight(1f), contentPadding = actionPadding) { Text("Transfer") }
                Button(onClick = onNavigateToPayCcBill, Modifier.weight(1f), contentPadding = actionPadding) { Text("Pay CC bill") }
            }
        }
        
        if (dashPrefs.showRecentTransactions) {
            item {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Text(translate("recent_transactions"), fontWeight = FontWeight.Bold, fontSize = density.cardTitleSize)
                    TextButton(onClick = onNavigateToTransactions) { Text(translate("view_all")) }
                }
            }
            // Takes the first five items in the order the view model emits allTransactions; this
            // code does no sorting. An empty list shows the placeholder row instead.
            val recentTx = transactions.take(5)
            if (recentTx.isEmpty()) {
                item {
                    Text("No transactions yet")
                }
            } else {
                items(recentTx) { recent ->
                    DashboardAmountRow(
                        "${recent.merchantOrPayee ?: recent.categoryName ?: recent.type.displayName} \u2022 ${SimpleDateFormat("dd MMM", Locale.ENGLISH).format(Date(recent.dateMillis))}",
                        recent.amountPaise
                    )
                }
            }
        }
    }
    }

    // The dialog lives outside the list and stays composed as long as a transaction is selected.
    if (selectedTxToClassify != null) {
        // The delegate is read once into a plain local so the remember keys and the click lambdas
        // below all use the same transaction.
        val tx = selectedTxToClassify!!
        // Keyed on the transaction, so each newly opened item starts fresh. INCOME starts in the
        // credit flow. Every other type starts in the debit flow, including CREDIT_CARD_PURCHASE.
        val flowModeState = remember(tx) {
            mutableStateOf(if (tx.type == TransactionType.INCOME) ConfirmFlowMode.INCOME_CREDIT else ConfirmFlowMode.EXPENSE_DEBIT)
        }
        var flowMode by flowModeState

        // Keyed on the transaction alone, so a new account-list emission keeps the account the
        // user had tapped.
        var selectedAccountId by remember(tx) {
            val senderStr = tx.notes ?: ""
            val appPkg = tx.sourceAppPackage ?: ""
            val merchantStr = tx.merchantOrPayee ?: ""
            // The card hint is set by a card-purchase type, a CARD payment channel, or the word
            // "card" anywhere in the notes, ignoring case.
            val isCard = tx.type == TransactionType.CREDIT_CARD_PURCHASE || tx.paymentChannel == PaymentChannel.CARD || tx.notes?.contains("card", ignoreCase = true) == true
            val bankProvider = NotificationParserEngine.resolveBankOrProvider(tx.sourceAppPackage, tx.notes)
            
            // The matcher receives the resolved bank or provider and one space-joined string of
            // notes, app package and merchant to search.
            val found = AccountMatcher.findBestDomainAccount(activeAccounts, null, bankProvider, "$senderStr $appPkg $merchantStr", isCard)
            // The account already linked to the transaction, if it is still among the active
            // accounts.
            val currentAcc = activeAccounts.firstOrNull { it.id == tx.accountId }
            // The matcher's pick wins only when the transaction has no active linked account or is
            // linked to a CASH account. Otherwise the linked account is kept, then the matcher's
            // pick, then the first active account, and an empty string when there are no accounts.
            // Example: linked to a cash account and matched to a bank account, the bank account is
            // preselected.
            mutableStateOf(
                if (found != null && (currentAcc == null || currentAcc.accountType == AccountType.CASH)) {
                    found.id
                } else {
                    currentAcc?.id ?: found?.id ?: activeAccounts.firstOrNull()?.id ?: ""
                }
            )
        }

        // Prefers the first EXPENSE category whose id is not "cat_karj_diya", then any EXPENSE
        // category, then any category. It stays null when the list is empty. Keyed only on the
        // transaction.
        var pickedCategory by remember(tx) {
            mutableStateOf(
                categories.firstOrNull { it.type == CategoryType.EXPENSE && it.id != "cat_karj_diya" }
                    ?: categories.firstOrNull { it.type == CategoryType.EXPENSE }
                    ?: categories.firstOrNull()
            )
        }
        // Defaults to the first income source whose id is not "source_karj_liya", then to any
        // source. It falls back to the literal "Other Income" when none exist. The value is a
        // name, not an id.
        var pickedIncomeSource by remember(tx, incomeSources) {
            mutableStateOf(
                incomeSources.filter { it.id != "source_karj_liya" }.firstOrNull()?.name ?: incomeSources.firstOrNull()?.name ?: "Other Income"
            )
        }
        // Starts from the transaction's own notes, the same text the account matcher searched.
        // Confirm converts a blank note to null.
        var noteText by remember(tx) { mutableStateOf(tx.notes ?: "") }

        // Loan state
        var isNewLoan by remember(tx) { mutableStateOf(true) }
        // Derives a default counterparty name from the cleaned display label. The two generic
        // labels become empty, and the direction prefixes are stripped. Example: "Paid to Shop"
        // becomes "Shop".
        var loanPersonName by remember(tx) {
            val cleaned = ContactHelper.cleanTransactionDisplayLabel(tx.merchantOrPayee, tx.type)
            val name = cleaned
                ?.takeIf { it != "Paid (Debit)" && it != "Received (Credit)" }
                ?.removePrefix("Paid to ")
                ?.removePrefix("Received from ")
                ?: ""
            mutableStateOf(name)
        }
        // Defaults to the first ACTIVE loan of the type the Existing list below offers, and to
        // null when it offers none; confirm submits whatever value this state holds.
        var selectedLoanRecord by remember(tx, allLoans) {
            mutableStateOf(allLoans.firstOrNull { it.status == LoanStatus.ACTIVE && it.type == if (tx.type != TransactionType.INCOME) LoanType.BORROWED else LoanType.LENT })
        }

        AlertDialog(
            onDismissRequest = { selectedTxToClassify = null },
            confirmButton = {
                Button(
                    onClick = {
                    val accId = selectedAccountId.ifBlank { activeAccounts.firstOrNull()?.id ?: "unassigned_acc" }
                    when (flowMode) {
                        // Records the transaction as EXPENSE with the picked category. If
                        // pickedCategory is null it uses the first category, and if that is
                        // missing too the id and name are null. The dialog then closes.
                        ConfirmFlowMode.EXPENSE_DEBIT -> {
                            val selCat = pickedCategory ?: categories.firstOrNull()
                            viewModel.classifyPendingTransaction(
                                transactionId = tx.id,
                                categoryId = selCat?.id,
                                categoryName = selCat?.name,
                                accountId = accId,
                                transactionType = TransactionType.EXPENSE,
                                notes = noteText.ifBlank { null }
                            )
                            Toast.makeText(context, "✅ Debit (Kharch) confirmed & added to ledger!", Toast.LENGTH_SHORT).show()
                            selectedTxToClassify = null
                        }
                        // Records the transaction as INCOME. The source id comes from a name
                        // lookup, so a built-in name that is not among incomeSources sends a null
                        // id with the picked name.
                        ConfirmFlowMode.INCOME_CREDIT -> {
                            val selSrc = incomeSources.find { it.name == pickedIncomeSource }
                            viewModel.classifyPendingTransaction(
                                transactionId = tx.id,
                                categoryId = null,
                                categoryName = null,
                                accountId = accId,
                                transactionType = TransactionType.INCOME,
                                incomeSourceId = selSrc?.id,
                                incomeSourceName = pickedIncomeSource,
                                notes = noteText.ifBlank { null }
                            )
                            Toast.makeText(context, "✅ Credit (Income) confirmed & added to ledger!", Toast.LENGTH_SHORT).show()
                            selectedTxToClassify = null
                        }
                        // Any non-INCOME transaction counts as money going out. A new loan from an
                        // outgoing payment is LENT, and one from an incoming payment is BORROWED.
                        // A blank name becomes "Loan Record".
                        ConfirmFlowMode.LOAN_KARJ -> {
                            val isDebit = tx.type != TransactionType.INCOME
                            if (isNewLoan) {
                                val pName = loanPersonName.ifBlank { "Loan Record" }
                                val lType = if (isDebit) LoanType.LENT else LoanType.BORROWED
                                viewModel.classifyAsNewLoan(
                                    transactionId = tx.id,
                                    personName = pName,
                                    loanType = lType,
                                    accountId = accId,
                                    notes = noteText.ifBlank { null }
                                )
                                Toast.makeText(context, "✅ Karj/Udhar record created & added to ledger!", Toast.LENGTH_SHORT).show()
                                selectedTxToClassify = null
                            } else {
                                val loan = selectedLoanRecord
                                if (loan != null) {
                                    viewModel.classifyAsLoanRepayment(
                                        transactionId = tx.id,
                                        loan = loan,
                                        accountId = accId,
                                        notes = noteText.ifBlank { null }
                                    )
                                    Toast.makeText(context, "✅ Loan repayment recorded & ledger updated!", Toast.LENGTH_SHORT).show()
                                    selectedTxToClassify = null
                                } else {
                                    Toast.makeText(context, "Please select an existing loan record", Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
                    }
                    },
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = ZestGoldPrimary)
                ) { Text("Confirm") }
            },
            dismissButton = { TextButton(onClick = { selectedTxToClassify = null }) { Text("Cancel") } },
            title = { Text("Classify transaction") },
            text = {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 440.dp)
                        .verticalScroll(rememberScrollState())
                ) {
                    // The header card's tint follows the current flow mode: green for credit, red
                    // for debit, blue for loan.
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(10.dp),
                        colors = CardDefaults.cardColors(
                            containerColor = when (flowMode) {
                                ConfirmFlowMode.INCOME_CREDIT -> SuccessGreen.copy(alpha = 0.15f)
                                ConfirmFlowMode.EXPENSE_DEBIT -> ExpenseRed.copy(alpha = 0.15f)
                                else -> InfoBlue.copy(alpha = 0.15f)
                            }
                        )
                    ) {
                        TransactionCardContent(tx, flowModeState)(this)
                    }
                    Spacer(Modifier.height(10.dp))
                    Text(
                        "Transaction Type (लेन-देन का प्रकार):",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    Spacer(Modifier.height(4.dp))
                    // These three tiles only change flowMode. The chosen account and the note
                    // carry over when switching modes, and the section under the account row swaps
                    // accordingly.
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        Surface(
                            modifier = Modifier.weight(1f).clickable { flowMode = ConfirmFlowMode.EXPENSE_DEBIT },
                            shape = RoundedCornerShape(8.dp),
                            color = if (flowMode == ConfirmFlowMode.EXPENSE_DEBIT) ExpenseRed else MaterialTheme.colorScheme.surfaceVariant
                        ) { DebitLabel(flowModeState)() }
                        Surface(
                            modifier = Modifier.weight(1f).clickable { flowMode = ConfirmFlowMode.INCOME_CREDIT },
                            shape = RoundedCornerShape(8.dp),
                            color = if (flowMode == ConfirmFlowMode.INCOME_CREDIT) SuccessGreen else MaterialTheme.colorScheme.surfaceVariant
                        ) { CreditLabel(flowModeState)() }
                        Surface(
                            modifier = Modifier.weight(1.1f).clickable { flowMode = ConfirmFlowMode.LOAN_KARJ },
                            shape = RoundedCornerShape(8.dp),
                            color = if (flowMode == ConfirmFlowMode.LOAN_KARJ) InfoBlue else MaterialTheme.colorScheme.surfaceVariant
                        ) { Text("Loan", fontSize = 11.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(8.dp)) }
                    }

                    Spacer(Modifier.height(12.dp))
                    Text(
                        "Payment Mode / Account (खाता):",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    Spacer(Modifier.height(4.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        // Lists every active account as a horizontally scrolling chip labelled
                        // with its name. The chip equal to selectedAccountId is highlighted, and
                        // tapping a chip replaces the selection.
                        activeAccounts.forEach { acc ->
                            val isSelected = selectedAccountId == acc.id
                            Surface(
                                    modifier = Modifier.clickable { selectedAccountId = acc.id },
                                shape = RoundedCornerShape(8.dp),
                                color = if (isSelected) ZestGoldPrimary else MaterialTheme.colorScheme.surfaceVariant
                            ) {
                                Text(
                                    acc.name,
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.Bold,
                                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp)
                                )
                            }
                        }
                    }

                    Spacer(Modifier.height(12.dp))
                    // Shows only the picker for the current mode, but the category, income-source
                    // and loan states all stay remembered, so switching back restores earlier
                    // picks.
                    when (flowMode) {
                        ConfirmFlowMode.EXPENSE_DEBIT -> {
                            Text(
                                "Select Expense Category / खर्च श्रेणी:",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                            Spacer(Modifier.height(4.dp))
                            Column(
                                modifier = Modifier.fillMaxWidth().heightIn(max = 140.dp).verticalScroll(rememberScrollState()),
                                verticalArrangement = Arrangement.spacedBy(4.dp)
                            ) {
                                // Only EXPENSE categories are listed. Highlighting compares ids,
                                // so the default from pickedCategory shows as selected when it is
                                // one of them.
                                categories.filter { it.type == CategoryType.EXPENSE }.forEach { cat ->
                                    val isPicked = pickedCategory?.id == cat.id
                                    Surface(
                                        modifier = Modifier.fillMaxWidth().clickable { pickedCategory = cat },
                                        shape = RoundedCornerShape(8.dp),
                                        color = if (isPicked) ExpenseRed.copy(alpha = 0.2f) else MaterialTheme.colorScheme.surfaceVariant
                                    ) {
                                        Text(
                                            cat.name, fontWeight = FontWeight.Bold, fontSize = 12.sp,
                                            modifier = Modifier.padding(10.dp)
                                        )
                                    }
                                }
                            }
                        }
                        ConfirmFlowMode.INCOME_CREDIT -> {
                            Text(
                                "Select Income Source / आमदनी का जरिया:",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                            Spacer(Modifier.height(4.dp))
                            Column(
                                modifier = Modifier.fillMaxWidth().heightIn(max = 140.dp).verticalScroll(rememberScrollState()),
                                verticalArrangement = Arrangement.spacedBy(4.dp)
                            ) {
                                // Appends fixed built-in names to the user's sources. distinct
                                // removes only exact name matches, so a user source spelled
                                // differently from a built-in shows as a separate row.
                                val allSources = (incomeSources.map { it.name } + listOf("Salary / वेतन", "Business / व्यापार", "Freelance / साइड वर्क", "Investment Return", "Rental Income", "Gift / Other Income")).distinct()
                                allSources.forEach { src ->
                                    val isPicked = pickedIncomeSource == src
                                    Surface(
                                        modifier = Modifier.fillMaxWidth().clickable { pickedIncomeSource = src },
                                        shape = RoundedCornerShape(8.dp),
                                        color = if (isPicked) SuccessGreen.copy(alpha = 0.2f) else MaterialTheme.colorScheme.surfaceVariant
                                    ) {
                                        Text(
                                            src, fontWeight = FontWeight.Bold, fontSize = 12.sp,
                                            modifier = Modifier.padding(10.dp)
                                        )
                                    }
                                }
                            }
                        }
                        ConfirmFlowMode.LOAN_KARJ -> {
                            // Uses the same direction rule as the confirm handler: everything
                            // except INCOME counts as money going out.
                            val isDebit = tx.type != TransactionType.INCOME
                            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                Surface(
                                    modifier = Modifier.weight(1f).clickable { isNewLoan = true },
                                    shape = RoundedCornerShape(6.dp),
                                    color = if (isNewLoan) InfoBlue else MaterialTheme.colorScheme.surfaceVariant
                                ) { Text("New", fontSize = 10.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(6.dp)) }
                                
                                Surface(
                                    modifier = Modifier.weight(1f).clickable { isNewLoan = false },
                                    shape = RoundedCornerShape(6.dp),
                                    color = if (!isNewLoan) InfoBlue else MaterialTheme.colorScheme.surfaceVariant
                                ) { Text("Existing", fontSize = 10.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(6.dp)) }
                            }

                            Spacer(Modifier.height(8.dp))
                            // New shows a name field prefilled from loanPersonName. Existing shows
                            // a list of loan records instead.
                            if (isNewLoan) {
                                OutlinedTextField(
                                    value = loanPersonName,
                                            onValueChange = { loanPersonName = it },
                                    modifier = Modifier.fillMaxWidth(),
                                    label = { Text(if (isDebit) "Given to" else "Taken from") },
                                    placeholder = { Text("Name") },
                                    singleLine = true,
                                    shape = RoundedCornerShape(8.dp)
                                )
                            } else {
                                // An outgoing payment is offered ACTIVE BORROWED loans, and an
                                // incoming payment is offered ACTIVE LENT loans. This is the
                                // reverse of the loan type a new record would get for the same
                                // direction.
                                val filteredLoans = allLoans.filter {
                                    if (isDebit) it.type == LoanType.BORROWED && it.status == LoanStatus.ACTIVE
                                    else it.type == LoanType.LENT && it.status == LoanStatus.ACTIVE
                                }
                                // With no matching active loan only a message is shown, and
                                // confirming asks for an existing record.
                                if (filteredLoans.isEmpty()) {
                                    Text("Koyi active ${if (isDebit) "karj" else "udhar"} record nahi mila. Kripya naya record banayein.", fontSize = 11.sp, color = ExpenseRed)
                                } else {
                                    Text(
                                        "Select Existing Loan / ऋण चुनें:",
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        fontSize = 11.sp
                                    )
                                    Spacer(Modifier.height(4.dp))
                                    Column(
                                        modifier = Modifier.fillMaxWidth().heightIn(max = 120.dp).verticalScroll(rememberScrollState()),
                                        verticalArrangement = Arrangement.spacedBy(4.dp)
                                    ) {
                                        filteredLoans.forEach { loan ->
                                            val isPicked = selectedLoanRecord?.id == loan.id
                                            Surface(
                                                modifier = Modifier.fillMaxWidth().clickable { selectedLoanRecord = loan },
                                                shape = RoundedCornerShape(8.dp),
                                                color = if (isPicked) InfoBlue.copy(alpha = 0.2f) else MaterialTheme.colorScheme.surfaceVariant
                                            ) {
                                                // Converts paise to rupees with two decimals.
                                                // Example: 123456 paise shows as "1234.56".
                                                // String.format uses the default locale, so the
                                                // decimal mark can differ between devices.
                                                Text(
                                                    "${loan.personName} (Balance: ₹${String.format("%.2f", loan.remainingBalancePaise / 100.0)})",
                                                    fontWeight = FontWeight.Bold, fontSize = 11.sp, modifier = Modifier.padding(10.dp)
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    Spacer(Modifier.height(10.dp))
                    // One note field serves all three flows. Its text goes to whichever classify
                    // call confirm makes, and blank text is sent as null.
                    OutlinedTextField(
                        value = noteText,
                                onValueChange = { noteText = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Note") },
                        placeholder = { Text("Add a note") },
                        singleLine = true,
                        shape = RoundedCornerShape(8.dp)
                    )
                }
            }
        )
    }
}
