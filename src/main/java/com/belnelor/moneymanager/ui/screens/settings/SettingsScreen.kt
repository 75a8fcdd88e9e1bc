/*
 * Wraps each piece of settings-screen state in a one-line function that either returns a holder's
 * current value or replaces it. Read-only values arrive as Compose State objects, while flags,
 * selections and the restore URI arrive as MutableState, so the caller owns every holder and these
 * functions only pass values in and out. Compose tracks reads of a State's value during
 * composition, so calling a reader inside a composable subscribes that composable to later
 * changes, and a writer's assignment makes those readers recompose. Nothing is cached, so each
 * call sees the holder's value at that moment.
 */
package com.belnelor.moneymanager.ui.screens.settings

import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.belnelor.moneymanager.admin.AdminConfigState
import com.belnelor.moneymanager.admin.PaymentGatewayConfig
import com.belnelor.moneymanager.auth.UserAuthState
import com.belnelor.moneymanager.backup.AutoBackupState
import com.belnelor.moneymanager.data.currency.CurrencyItem
import com.belnelor.moneymanager.data.local.UserProfile
import com.belnelor.moneymanager.data.local.entity.CategoryEntity
import com.belnelor.moneymanager.data.local.entity.IncomeSourceEntity
import com.belnelor.moneymanager.domain.Account
import com.belnelor.moneymanager.domain.FinancialDashboardSnapshot
import com.belnelor.moneymanager.domain.FinancialTransaction
import com.belnelor.moneymanager.sync.CloudSubscriptionPlan
import com.belnelor.moneymanager.ui.i18n.AppLanguage

// Small read and write accessors for the state values that the settings screen delegates to.

fun readCurrentLang(currentLang: State<AppLanguage>): AppLanguage = currentLang.value
/**
 * Returns null when the holder carries no profile, so callers must handle the null case
 * themselves.
 */
fun readUserProfile(userProfile: State<UserProfile?>): UserProfile? = userProfile.value
fun readAuthState(authState: State<UserAuthState>): UserAuthState = authState.value
fun readAutoBackupState(autoBackupState: State<AutoBackupState>): AutoBackupState = autoBackupState.value
/**
 * Returns the list the holder currently references, without filtering or sorting it, and an empty
 * list passes through unchanged.
 */
fun readPendingTx(pendingTx: State<List<FinancialTransaction>>): List<FinancialTransaction> = pendingTx.value
private fun readCategories(categories: State<List<CategoryEntity>>): List<CategoryEntity> = categories.value
fun readAccounts(accounts: State<List<Account>>): List<Account> = accounts.value
/**
 * The snapshot type is nullable, so callers can receive null here and must check before using it.
 */
private fun readDashboardSnapshot(dashboardSnapshot: State<FinancialDashboardSnapshot?>): FinancialDashboardSnapshot? = dashboardSnapshot.value
private fun readIncomeSources(incomeSources: State<List<IncomeSourceEntity>>): List<IncomeSourceEntity> = incomeSources.value
fun readAllTransactions(allTransactions: State<List<FinancialTransaction>>): List<FinancialTransaction> = allTransactions.value
/**
 * Returns the admin config state as one object, and callers pick individual settings from it.
 */
fun readAdminConfig(adminConfig: State<AdminConfigState>): AdminConfigState = adminConfig.value

// Flags and selections kept in mutable state
fun readIsAutoDetectOn(isAutoDetectOn: MutableState<Boolean>): Boolean = isAutoDetectOn.value
/**
 * Overwrites the flag unconditionally, with no comparison against the current value here.
 */
fun writeIsAutoDetectOn(isAutoDetectOn: MutableState<Boolean>, value: Boolean) { isAutoDetectOn.value = value }
private fun readShowAutoDetectSetupGuideDialog(showAutoDetectSetupGuideDialog: MutableState<Boolean>): Boolean = showAutoDetectSetupGuideDialog.value
/**
 * Each dialog flag has a reader and a writer that take the same kind of holder, so they stay in
 * step only if callers pass the same MutableState instance to both.
 */
fun writeShowAutoDetectSetupGuideDialog(showAutoDetectSetupGuideDialog: MutableState<Boolean>, value: Boolean) { showAutoDetectSetupGuideDialog.value = value }
private fun readShowGoogleBackupSetupGuideDialog(showGoogleBackupSetupGuideDialog: MutableState<Boolean>): Boolean = showGoogleBackupSetupGuideDialog.value
fun writeShowGoogleBackupSetupGuideDialog(showGoogleBackupSetupGuideDialog: MutableState<Boolean>, value: Boolean) { showGoogleBackupSetupGuideDialog.value = value }
private fun readSelectedTxToClassify(selectedTxToClassify: MutableState<FinancialTransaction?>): FinancialTransaction? = selectedTxToClassify.value
/**
 * Passing null clears the held transaction, and the reader on the line above then returns null.
 */
fun writeSelectedTxToClassify(selectedTxToClassify: MutableState<FinancialTransaction?>, transaction: FinancialTransaction?) { selectedTxToClassify.value = transaction }
private fun readShowProfileDialog(showProfileDialog: MutableState<Boolean>): Boolean = showProfileDialog.value
fun writeShowProfileDialog(showProfileDialog: MutableState<Boolean>, value: Boolean) { showProfileDialog.value = value }
private fun readShowCategoryManageDialog(showCategoryManageDialog: MutableState<Boolean>): Boolean = showCategoryManageDialog.value
fun writeShowCategoryManageDialog(showCategoryManageDialog: MutableState<Boolean>, value: Boolean) { showCategoryManageDialog.value = value }
private fun readShowAccountManageDialog(showAccountManageDialog: MutableState<Boolean>): Boolean = showAccountManageDialog.value
fun writeShowAccountManageDialog(showAccountManageDialog: MutableState<Boolean>, value: Boolean) { showAccountManageDialog.value = value }
private fun readShowIncomeSourceManageDialog(showIncomeSourceManageDialog: MutableState<Boolean>): Boolean = showIncomeSourceManageDialog.value
fun writeShowIncomeSourceManageDialog(showIncomeSourceManageDialog: MutableState<Boolean>, value: Boolean) { showIncomeSourceManageDialog.value = value }
private fun readShowBackupDialog(showBackupDialog: MutableState<Boolean>): Boolean = showBackupDialog.value
fun writeShowBackupDialog(showBackupDialog: MutableState<Boolean>, value: Boolean) { showBackupDialog.value = value }
private fun readShowRestoreDialog(showRestoreDialog: MutableState<Boolean>): Boolean = showRestoreDialog.value
fun writeShowRestoreDialog(showRestoreDialog: MutableState<Boolean>, value: Boolean) { showRestoreDialog.value = value }
private fun readRestoreFileUri(restoreFileUri: MutableState<Uri?>): Uri? = restoreFileUri.value
/**
 * Stores the URI exactly as given, without checking what it points to, and null clears it.
 */
fun writeRestoreFileUri(restoreFileUri: MutableState<Uri?>, uri: Uri?) { restoreFileUri.value = uri }

// Currency, cloud plan and checkout state
fun readCurrentCurrency(currentCurrency: State<CurrencyItem>): CurrencyItem = currentCurrency.value
/**
 * Returns the plan list as held, so its order and contents depend entirely on whatever fills the
 * holder.
 */
fun readCloudPlans(cloudPlans: State<List<CloudSubscriptionPlan>>): List<CloudSubscriptionPlan> = cloudPlans.value
/**
 * The gateway config type is non-null, unlike the nullable checkout plan below, so this reader
 * always returns an object.
 */
private fun readLiveGatewayConfig(liveGatewayConfig: State<PaymentGatewayConfig>): PaymentGatewayConfig = liveGatewayConfig.value
private fun readCheckoutPlan(checkoutPlan: MutableState<CloudSubscriptionPlan?>): CloudSubscriptionPlan? = checkoutPlan.value
/**
 * Setting a plan replaces any earlier one, and null leaves no plan held.
 */
fun writeCheckoutPlan(checkoutPlan: MutableState<CloudSubscriptionPlan?>, plan: CloudSubscriptionPlan?) { checkoutPlan.value = plan }
private fun readShowCurrencyDialog(showCurrencyDialog: MutableState<Boolean>): Boolean = showCurrencyDialog.value
fun writeShowCurrencyDialog(showCurrencyDialog: MutableState<Boolean>, value: Boolean) { showCurrencyDialog.value = value }
private fun readCurrencySearchQuery(currencySearchQuery: MutableState<String>): String = currencySearchQuery.value
/**
 * Replaces the whole query string on every call, and an empty string is stored like any other
 * value, with no trimming.
 */
private fun writeCurrencySearchQuery(currencySearchQuery: MutableState<String>, value: String) { currencySearchQuery.value = value }
