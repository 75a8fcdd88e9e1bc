/*
 * Wraps the dashboard's Compose state holders in small functions that read or replace their
 * values. Each reader returns the current value of a State, and each writer assigns a whole new
 * value to a MutableState that the caller owns. The pull-to-refresh body is refreshDashboard.
 */
package com.belnelor.moneymanager.ui.screens.dashboard

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.belnelor.moneymanager.auth.UserAuthState
import com.belnelor.moneymanager.data.local.DashboardPreferences
import com.belnelor.moneymanager.data.local.UserProfile
import com.belnelor.moneymanager.data.local.entity.CategoryEntity
import com.belnelor.moneymanager.data.local.entity.IncomeSourceEntity
import com.belnelor.moneymanager.data.local.entity.LoanRecordEntity
import com.belnelor.moneymanager.domain.Account
import com.belnelor.moneymanager.domain.FinancialDashboardSnapshot
import com.belnelor.moneymanager.domain.FinancialTransaction
import com.belnelor.moneymanager.domain.PeriodSummaryReport
import com.belnelor.moneymanager.network.BroadcastResponse
import com.belnelor.moneymanager.ui.i18n.LanguageManager
import com.belnelor.moneymanager.ui.theme.AppThemeMode
import com.belnelor.moneymanager.ui.viewmodel.ReportPeriodFilter

// Readers and writers for the dashboard screen's observed state and a translation helper.

// Helper to destructure delegations in Composables
fun readSnapshot(snapshot: State<FinancialDashboardSnapshot>) = snapshot.value
/**
 * Reading value during composition subscribes the calling composable to later changes of this
 * state, so it recomposes when the list is replaced.
 */
private fun readTransactions(transactions: State<List<FinancialTransaction>>) = transactions.value
private fun readPendingTransactions(pendingTx: State<List<FinancialTransaction>>) = pendingTx.value
fun readUserProfile(userProfile: State<UserProfile>) = userProfile.value
fun readCurrentPeriodReport(currentPeriodReport: State<PeriodSummaryReport>) = currentPeriodReport.value
fun readSelectedPeriod(selectedPeriod: State<ReportPeriodFilter>) = selectedPeriod.value
private fun readActiveBroadcast(activeBroadcast: State<BroadcastResponse>) = activeBroadcast.value
fun readAllLoans(allLoans: State<List<LoanRecordEntity>>) = allLoans.value
fun readAuthState(authState: State<UserAuthState>) = authState.value
fun readThemeMode(themeMode: State<AppThemeMode>) = themeMode.value
private fun readDashPrefs(dashPrefs: State<DashboardPreferences>) = dashPrefs.value
private fun readCategories(categories: State<List<CategoryEntity>>) = categories.value
private fun readIncomeSources(incomeSources: State<List<IncomeSourceEntity>>) = incomeSources.value
private fun readActiveAccounts(activeAccounts: State<List<Account>>) = activeAccounts.value
/**
 * The stored transaction may be null, and this reader returns it unchanged.
 */
private fun readSelectedTxToClassify(selectedTxToClassify: MutableState<FinancialTransaction?>) = selectedTxToClassify.value
/**
 * Assigning a new value, null included, makes every composable that read this state recompose.
 */
fun writeSelectedTxToClassify(selectedTxToClassify: MutableState<FinancialTransaction?>, transaction: FinancialTransaction?) {
    selectedTxToClassify.value = transaction
}
fun readIsSyncingSms(isSyncingSms: MutableState<Boolean>) = isSyncingSms.value
fun writeIsSyncingSms(isSyncingSms: MutableState<Boolean>, value: Boolean) {
    isSyncingSms.value = value
}
/**
 * All lookup behaviour for the key, including what a missing key yields, comes from
 * LanguageManager.str.
 */
fun translate(key: String) = LanguageManager.str(key)

private fun readIsRefreshing(isRefreshing: MutableState<Boolean>) = isRefreshing.value
fun writeIsRefreshing(isRefreshing: MutableState<Boolean>, value: Boolean) {
    isRefreshing.value = value
}

/**
 * Returns the current ConfirmFlowMode for the caller to branch on.
 */
fun readFlowMode(flowMode: MutableState<ConfirmFlowMode>) = flowMode.value
private fun writeFlowMode(flowMode: MutableState<ConfirmFlowMode>, value: ConfirmFlowMode) {
    flowMode.value = value
}

/**
 * From here on, the private read and write pairs only let the dashboard's own code get or replace
 * each piece of form state.
 */
private fun readSelectedAccountId(selectedAccountId: MutableState<String>) = selectedAccountId.value
private fun writeSelectedAccountId(selectedAccountId: MutableState<String>, value: String) {
    selectedAccountId.value = value
}

private fun readPickedCategory(pickedCategory: MutableState<CategoryEntity?>) = pickedCategory.value
private fun writePickedCategory(pickedCategory: MutableState<CategoryEntity?>, value: CategoryEntity?) {
    pickedCategory.value = value
}

private fun readPickedIncomeSource(pickedIncomeSource: MutableState<String?>) = pickedIncomeSource.value
private fun writePickedIncomeSource(pickedIncomeSource: MutableState<String?>, value: String?) {
    pickedIncomeSource.value = value
}

private fun readNoteText(noteText: MutableState<String>) = noteText.value
private fun writeNoteText(noteText: MutableState<String>, value: String) {
    noteText.value = value
}

/**
 * This reader is public while its writer is private, so outside code can observe the new-loan
 * choice but not change it.
 */
fun readIsNewLoan(isNewLoan: MutableState<Boolean>) = isNewLoan.value
private fun writeIsNewLoan(isNewLoan: MutableState<Boolean>, value: Boolean) {
    isNewLoan.value = value
}

private fun readLoanPersonName(loanPersonName: MutableState<String>) = loanPersonName.value
private fun writeLoanPersonName(loanPersonName: MutableState<String>, value: String) {
    loanPersonName.value = value
}

/**
 * A null record can be stored and is returned as is.
 */
private fun readSelectedLoanRecord(selectedLoanRecord: MutableState<LoanRecordEntity?>) = selectedLoanRecord.value
private fun writeSelectedLoanRecord(selectedLoanRecord: MutableState<LoanRecordEntity?>, value: LoanRecordEntity?) {
    selectedLoanRecord.value = value
}
