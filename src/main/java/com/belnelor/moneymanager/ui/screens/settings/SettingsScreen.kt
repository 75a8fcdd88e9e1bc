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

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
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
import com.belnelor.moneymanager.admin.AdminConfigManager
import com.belnelor.moneymanager.auth.AuthManager
import com.belnelor.moneymanager.autodetect.AutoDetectionManager
import com.belnelor.moneymanager.backup.BackupManager
import com.belnelor.moneymanager.backup.GoogleDriveAutoBackupManager
import com.belnelor.moneymanager.data.currency.CurrencyManager
import com.belnelor.moneymanager.data.local.AppDatabase
import com.belnelor.moneymanager.data.local.UserProfileManager
import com.belnelor.moneymanager.domain.FinancialEngine
import com.belnelor.moneymanager.domain.model.AccountType
import com.belnelor.moneymanager.domain.model.CategoryType
import com.belnelor.moneymanager.domain.model.TransactionType
import com.belnelor.moneymanager.ui.i18n.LanguageManager
import com.belnelor.moneymanager.ui.screens.accounts.CreateAccountDialog
import com.belnelor.moneymanager.ui.screens.accounts.EditAccountDialog
import com.belnelor.moneymanager.ui.theme.DisplayDensityMode
import com.belnelor.moneymanager.ui.theme.ExpenseRed
import com.belnelor.moneymanager.ui.theme.SuccessGreen
import com.belnelor.moneymanager.ui.theme.ThemeManager
import com.belnelor.moneymanager.ui.theme.UiDensityManager
import com.belnelor.moneymanager.ui.theme.WarningOrange
import com.belnelor.moneymanager.ui.theme.ZestGoldPrimary
import com.belnelor.moneymanager.ui.viewmodel.MainViewModel
import com.belnelor.moneymanager.onboarding.OnboardingSetupManager
import com.belnelor.moneymanager.sync.FirestoreSyncManager
import com.belnelor.moneymanager.ui.components.PlanCheckoutDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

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

// The settings tab: a lazy list of cards over the holders that the readers and writers above and in
// SettingsStateHelpers.kt take, with the dialogs those holders open drawn over it.
@Composable
fun SettingsScreen(
    viewModel: MainViewModel,
    onNavigateToLoans: () -> Unit,
    onNavigateToAuth: (() -> Unit)?,
    onNavigateToAdmin: () -> Unit,
    onNavigateToInvoices: () -> Unit = {}
) {
    val context = LocalContext.current
    // Toasts end this scope's work, so it resumes on the main thread.
    val scope = rememberCoroutineScope { Dispatchers.Main }
    val currentLang = LanguageManager.currentLanguage.collectAsState()
    val userProfile = UserProfileManager.userProfile.collectAsState()
    val authState = AuthManager.authState.collectAsState()
    val autoBackupState = GoogleDriveAutoBackupManager.state.collectAsState()
    val pendingTx = viewModel.pendingClassification.collectAsState()
    val categories = viewModel.activeCategories.collectAsState()
    val accounts = viewModel.activeAccounts.collectAsState()
    // createAccount checks duplicates against allAccounts, which follows the database only while collected.
    viewModel.allAccounts.collectAsState()
    val dashboardSnapshot = viewModel.dashboardSnapshot.collectAsState()
    val incomeSources = viewModel.incomeSources.collectAsState()
    val currentTheme = ThemeManager.themeMode.collectAsState()
    val currentCurrency = CurrencyManager.currentCurrency.collectAsState()
    val densityMode = UiDensityManager.densityMode.collectAsState()

    val isAutoDetectOn = remember { mutableStateOf(AutoDetectionManager.isDetectionActive(context)) }
    val showAutoDetectSetupGuideDialog = remember { mutableStateOf(false) }
    val showGoogleBackupSetupGuideDialog = remember { mutableStateOf(false) }
    val selectedTxToClassify = remember { mutableStateOf<FinancialTransaction?>(null) }
    val showProfileDialog = remember { mutableStateOf(false) }
    val showCategoryManageDialog = remember { mutableStateOf(false) }
    val showAccountManageDialog = remember { mutableStateOf(false) }
    val showIncomeSourceManageDialog = remember { mutableStateOf(false) }
    val showBackupDialog = remember { mutableStateOf(false) }
    val showRestoreDialog = remember { mutableStateOf(false) }
    val restoreFileUri = remember { mutableStateOf<Uri?>(null) }
    val showCurrencyDialog = remember { mutableStateOf(false) }
    val currencySearchQuery = remember { mutableStateOf("") }
    val googleAccountInput = remember { mutableStateOf(autoBackupState.value.linkedGoogleAccount ?: authState.value.email ?: "") }
    val profileName = remember { mutableStateOf("") }
    val profileMobile = remember { mutableStateOf("") }
    val profileBiz = remember { mutableStateOf("") }
    val newCatName = remember { mutableStateOf("") }
    val newCatType = remember { mutableStateOf(CategoryType.EXPENSE) }
    val categoryToDelete = remember { mutableStateOf<CategoryEntity?>(null) }
    val accountToDelete = remember { mutableStateOf<Account?>(null) }
    val accountToEdit = remember { mutableStateOf<Account?>(null) }
    val showCreateAccountInSettings = remember { mutableStateOf(false) }
    val newSourceName = remember { mutableStateOf("") }
    val sourceToDelete = remember { mutableStateOf<IncomeSourceEntity?>(null) }
    val pickedCategory = remember { mutableStateOf<CategoryEntity?>(null) }
    val pickedIncomeSource = remember { mutableStateOf<IncomeSourceEntity?>(null) }
    val passphrase = remember { mutableStateOf("") }
    val restorePassphrase = remember { mutableStateOf("") }
    val smsGranted = remember { mutableStateOf(AutoDetectionManager.isSmsPermissionGranted(context)) }
    val notifListenerGranted = remember { mutableStateOf(AutoDetectionManager.isNotificationListenerGranted(context)) }
    val battOptimized = remember { mutableStateOf(AutoDetectionManager.isBatteryOptimizationIgnored(context)) }
    val selectedFreq = remember { mutableStateOf(autoBackupState.value.frequency) }
    val isRunningTest = remember { mutableStateOf(false) }
    val cloudPlans = FirestoreSyncManager.cloudPlans.collectAsState()
    val liveGatewayConfig = FirestoreSyncManager.gatewayConfig.collectAsState()
    val checkoutPlan = remember { mutableStateOf<CloudSubscriptionPlan?>(null) }

    val csvLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> onCsvPicked(scope, context, uri) }
    val restoreLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> writeRestoreFileUri(restoreFileUri, uri) }
    val smsPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        setSmsGranted(smsGranted, AutoDetectionManager.isSmsPermissionGranted(context))
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 16.dp, bottom = 90.dp)
    ) {
        item {
            Text(t("settings"), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
            Spacer(Modifier.height(14.dp))
        }
        item { SettingsCard { SettingsProfileColumn(showProfileDialog, userProfile, authState) } }
        item { SettingsCard { ThemeSelection(currentTheme) } }
        item {
            SettingsCard {
                Column(Modifier.padding(16.dp)) {
                    Text(t("language_select"), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.height(10.dp))
                    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        AppLanguage.entries.forEach { lang ->
                            FilterChip(
                                selected = readCurrentLang(currentLang) == lang,
                                onClick = { LanguageManager.setLanguage(lang) },
                                label = { Text(lang.displayName) },
                                colors = FilterChipDefaults.filterChipColors(selectedContainerColor = ZestGoldPrimary, selectedLabelColor = Color.Black)
                            )
                        }
                    }
                }
            }
        }
        item {
            SettingsCard {
                Column(Modifier.padding(16.dp)) {
                    Text("Currency", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.height(8.dp))
                    val currency = readCurrentCurrency(currentCurrency)
                    OutlinedButton(onClick = { writeShowCurrencyDialog(showCurrencyDialog, true) }, modifier = Modifier.fillMaxWidth()) {
                        Text("${currency.flag} ${currency.code} (${currency.symbol}) · ${currency.currencyName}")
                    }
                }
            }
        }
        item {
            SettingsCard {
                Column(Modifier.padding(16.dp)) {
                    Text("Display Density", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                    DisplayDensityMode.entries.forEach { mode ->
                        Row(Modifier.fillMaxWidth().clickable { UiDensityManager.setDensityMode(mode) }, verticalAlignment = Alignment.CenterVertically) {
                            RadioButton(selected = densityMode.value == mode, onClick = { UiDensityManager.setDensityMode(mode) })
                            Column {
                                Text(mode.title, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
                                Text(mode.subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    }
                }
            }
        }
        item {
            SettingsCard {
                Column(Modifier.padding(8.dp)) {
                    TextButton(onClick = { writeShowCategoryManageDialog(showCategoryManageDialog, true) }) { Text(t("manage_categories")) }
                    TextButton(onClick = { writeShowAccountManageDialog(showAccountManageDialog, true) }) { Text(t("manage_payment_modes")) }
                    TextButton(onClick = { writeShowIncomeSourceManageDialog(showIncomeSourceManageDialog, true) }) { Text(t("manage_income_sources")) }
                }
            }
        }
        if (readPendingTx(pendingTx).isNotEmpty()) {
            item {
                Text(t("pending_confirmation"), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(8.dp))
            }
            items(readPendingTx(pendingTx), key = { it.id }) { tx ->
                SettingsCard { UnclassifiedTransactionContent(tx, viewModel, selectedTxToClassify) }
            }
        }
        // Auto-detection, backup and restore, CSV import and cloud auto-backup
        item { SettingsCard { AutoDetectCardContent(context, isAutoDetectOn, showAutoDetectSetupGuideDialog, ::t) } }
        item {
            SettingsCard {
                Column(Modifier.padding(16.dp)) {
                    Text(t("cloud_backup"), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                    Spacer(Modifier.height(10.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(onClick = { writeShowBackupDialog(showBackupDialog, true) }, modifier = Modifier.weight(1f)) { Text("Create Backup") }
                        OutlinedButton(onClick = { writeShowRestoreDialog(showRestoreDialog, true) }, modifier = Modifier.weight(1f)) { Text("Restore Backup") }
                    }
                    OutlinedButton(onClick = { csvLauncher.launch("*/*") }, modifier = Modifier.fillMaxWidth()) { Text(t("import_excel")) }
                }
            }
        }
        if (AdminConfigManager.isFeatureAllowed("cloud_backup", readAuthState(authState).isPremium)) {
            item {
                SettingsCard {
                    Column(Modifier.padding(16.dp)) {
                        val backup = readAutoBackupState(autoBackupState)
                        Text("Cloud Auto-Backup", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                        Text(if (backup.isEnabled) "Auto-Backup is ON (${backup.frequency})" else "Auto-Backup is OFF", color = if (backup.isEnabled) SuccessGreen else MaterialTheme.colorScheme.onSurfaceVariant)
                        backup.linkedGoogleAccount?.let { Text("Google account: $it", style = MaterialTheme.typography.bodySmall) }
                        Text("Last status: " + backup.lastBackupSummary, style = MaterialTheme.typography.bodySmall)
                        Spacer(Modifier.height(8.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Button(onClick = { scope.launch { createCloudBackup(context) } }, modifier = Modifier.weight(1f)) { Text("Backup Now") }
                            OutlinedButton(onClick = { writeShowGoogleBackupSetupGuideDialog(showGoogleBackupSetupGuideDialog, true) }, modifier = Modifier.weight(1f)) { Text("Setup Auto-Backup") }
                        }
                    }
                }
            }
        }
        // Plans and checkout: the plan cards, the cloud-backup card and, for plans without
        // cloud_backup, the upsell; the checkout dialog is drawn over the list below.
        items(readCloudPlans(cloudPlans)) { plan -> SettingsCard { SettingsPlanCardContent(plan, authState, context, onNavigateToAuth, checkoutPlan) } }
        item { CloudBackupItem(authState, cloudPlans, context, onNavigateToAuth, checkoutPlan) }
        if (!AdminConfigManager.isFeatureAllowed("cloud_backup", readAuthState(authState).isPremium)) {
            item { SettingsCard { PremiumUpgradeContent(authState, context, onNavigateToAuth, cloudPlans, checkoutPlan) } }
        }
        item { SettingsCard { TextButton(onClick = { OnboardingSetupManager.openWizardFromSettings() }, modifier = Modifier.padding(8.dp)) { Text("Setup Guide") } } }
        item {
            SettingsCard {
                Column(Modifier.padding(8.dp)) {
                    TextButton(onClick = onNavigateToLoans) { Text(t("loan_tracker")) }
                    TextButton(onClick = onNavigateToInvoices) { Text(t("invoices")) }
                    val auth = readAuthState(authState)
                    if (auth.isLoggedIn) {
                        Text("${auth.email ?: ""} · ${auth.planName}", modifier = Modifier.padding(horizontal = 12.dp))
                        TextButton(onClick = { AuthManager.logout() }) { Text("Sign Out") }
                    } else {
                        TextButton(onClick = { onNavigateToAuth?.invoke() }) { Text("Sign In") }
                    }
                    // Only the super admin, whom AuthManager knows by the owner's e-mail, sees the admin panel.
                    if (auth.email.equals("admin@owner.example", ignoreCase = true)) TextButton(onClick = onNavigateToAdmin) { Text("Admin Panel") }
                }
            }
        }
        item {
            SettingsCard {
                Column(Modifier.padding(16.dp)) {
                    Text(t("helpline_support"), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                    Text(t("helpline_number"), color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Spacer(Modifier.height(8.dp))
                    // The number dialled is the one the helpline text shows.
                    val number = t("helpline_number").filter { it.isDigit() || it == '+' }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(onClick = { context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number"))) }, modifier = Modifier.weight(1f)) { Text(t("call_helpline")) }
                        OutlinedButton(onClick = { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/${number.removePrefix("+")}"))) }, modifier = Modifier.weight(1f)) { Text(t("whatsapp_support")) }
                    }
                }
            }
        }
    }

    readCheckoutPlan(checkoutPlan)?.let { plan ->
        PlanCheckoutDialog(plan, readAuthState(authState), userProfile.value, readLiveGatewayConfig(liveGatewayConfig), onDismiss = { writeCheckoutPlan(checkoutPlan, null) })
    }

    if (readShowProfileDialog(showProfileDialog)) {
        LaunchedEffect(Unit) {
            setProfileName(profileName, userProfile.value.name)
            setProfileMobile(profileMobile, userProfile.value.mobileNumber)
            setProfileBiz(profileBiz, userProfile.value.businessName)
        }
        AlertDialog(
            onDismissRequest = { writeShowProfileDialog(showProfileDialog, false) },
            title = { Text(t("user_profile")) },
            text = {
                Column {
                    OutlinedTextField(readProfileName(profileName), { setProfileName(profileName, it) }, label = { Text(t("user_name")) }, singleLine = true)
                    OutlinedTextField(readProfileMobile(profileMobile), { setProfileMobile(profileMobile, it) }, label = { Text(t("user_mobile")) }, singleLine = true)
                    OutlinedTextField(readProfileBiz(profileBiz), { setProfileBiz(profileBiz, it) }, label = { Text("Business Name") }, singleLine = true)
                }
            },
            confirmButton = {
                Button(onClick = {
                    UserProfileManager.saveProfile(name = readProfileName(profileName).trim(), mobileNumber = readProfileMobile(profileMobile).trim(), businessName = readProfileBiz(profileBiz).trim())
                    writeShowProfileDialog(showProfileDialog, false)
                }) { Text(t("save_profile")) }
            },
            dismissButton = { TextButton(onClick = { writeShowProfileDialog(showProfileDialog, false) }) { Text(t("cancel")) } }
        )
    }

    if (readShowCurrencyDialog(showCurrencyDialog)) {
        val closeCurrency = { writeShowCurrencyDialog(showCurrencyDialog, false); writeCurrencySearchQuery(currencySearchQuery, "") }
        AlertDialog(
            onDismissRequest = closeCurrency,
            title = { Text("Select Currency") },
            text = {
                Column {
                    OutlinedTextField(readCurrencySearchQuery(currencySearchQuery), { writeCurrencySearchQuery(currencySearchQuery, it) }, placeholder = { Text("Search currency") }, singleLine = true)
                    val query = readCurrencySearchQuery(currencySearchQuery).trim()
                    LazyColumn(Modifier.height(300.dp)) {
                        items(CurrencyManager.supportedCurrencies.filter {
                            it.code.contains(query, true) || it.currencyName.contains(query, true) || it.countryName.contains(query, true)
                        }) { c ->
                            Text(
                                "${c.flag} ${c.code} (${c.symbol}) · ${c.currencyName}",
                                modifier = Modifier.fillMaxWidth().clickable { CurrencyManager.setCurrency(c); closeCurrency() }.padding(vertical = 10.dp)
                            )
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = closeCurrency) { Text(t("cancel")) } }
        )
    }

    if (readShowCategoryManageDialog(showCategoryManageDialog)) {
        AlertDialog(
            onDismissRequest = { writeShowCategoryManageDialog(showCategoryManageDialog, false) },
            title = { Text(t("manage_categories")) },
            text = {
                Column {
                    OutlinedTextField(readNewCatName(newCatName), { setNewCatName(newCatName, it) }, label = { Text(t("create_category")) }, singleLine = true)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        CategoryType.entries.forEach { type ->
                            FilterChip(selected = readNewCatType(newCatType) == type, onClick = { setNewCatType(newCatType, type) }, label = { Text(type.name) })
                        }
                        Button(onClick = {
                            viewModel.createCategory(readNewCatName(newCatName), readNewCatType(newCatType))
                            setNewCatName(newCatName, "")
                        }) { Text("Add") }
                    }
                    LazyColumn(Modifier.height(240.dp)) {
                        items(readCategories(categories)) { cat ->
                            DeletableRow("${cat.name} (${cat.type.name})") { setCategoryToDelete(categoryToDelete, cat) }
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { writeShowCategoryManageDialog(showCategoryManageDialog, false) }) { Text("Close") } }
        )
    }
    readCategoryToDelete(categoryToDelete)?.let { cat ->
        ConfirmDeleteDialog(cat.name, { viewModel.deleteCategory(cat) }) { setCategoryToDelete(categoryToDelete, null) }
    }

    if (readShowAccountManageDialog(showAccountManageDialog)) {
        AlertDialog(
            onDismissRequest = { writeShowAccountManageDialog(showAccountManageDialog, false) },
            title = { Text(t("manage_payment_modes")) },
            text = {
                Column {
                    Button(onClick = { setShowCreateAccountInSettings(showCreateAccountInSettings, true) }) { Text(t("create_account")) }
                    LazyColumn(Modifier.height(280.dp)) {
                        items(readAccounts(accounts)) { acc ->
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(
                                    "${acc.name} · ${FinancialEngine.formatRupees(readDashboardSnapshot(dashboardSnapshot)?.accountBalances?.get(acc.id) ?: 0L)}",
                                    modifier = Modifier.weight(1f)
                                )
                                IconButton(onClick = { setAccountToEdit(accountToEdit, acc) }) { Icon(Icons.Default.Edit, "Edit ${acc.name}") }
                                IconButton(onClick = { setAccountToDelete(accountToDelete, acc) }) { Icon(Icons.Default.Delete, "Delete ${acc.name}", tint = ExpenseRed) }
                            }
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { writeShowAccountManageDialog(showAccountManageDialog, false) }) { Text("Close") } }
        )
    }
    if (readShowCreateAccountInSettings(showCreateAccountInSettings)) {
        CreateAccountDialog(
            initialType = AccountType.BANK,
            onDismiss = { setShowCreateAccountInSettings(showCreateAccountInSettings, false) },
            onConfirm = { name, accType, openingPaise, bankProvider, last4, creditLimit, billingDay, dueDay ->
                viewModel.createAccount(name, accType, openingPaise, bankProvider, last4, creditLimit, billingDay, dueDay)
                setShowCreateAccountInSettings(showCreateAccountInSettings, false)
            }
        )
    }
    readAccountToEdit(accountToEdit)?.let { acc ->
        EditAccountDialog(
            account = acc,
            summary = readDashboardSnapshot(dashboardSnapshot)?.creditCardSummaries?.find { it.accountId == acc.id },
            onDismiss = { setAccountToEdit(accountToEdit, null) },
            onConfirm = { updated ->
                viewModel.updateAccount(updated)
                setAccountToEdit(accountToEdit, null)
            }
        )
    }
    readAccountToDelete(accountToDelete)?.let { acc ->
        ConfirmDeleteDialog(acc.name, { viewModel.deleteAccount(acc) }) { setAccountToDelete(accountToDelete, null) }
    }

    if (readShowIncomeSourceManageDialog(showIncomeSourceManageDialog)) {
        AlertDialog(
            onDismissRequest = { writeShowIncomeSourceManageDialog(showIncomeSourceManageDialog, false) },
            title = { Text(t("manage_income_sources")) },
            text = {
                Column {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(readNewSourceName(newSourceName), { setNewSourceName(newSourceName, it) }, label = { Text(t("new_income_source")) }, singleLine = true, modifier = Modifier.weight(1f))
                        Button(onClick = {
                            viewModel.createIncomeSource(readNewSourceName(newSourceName))
                            setNewSourceName(newSourceName, "")
                        }) { Text("Add") }
                    }
                    LazyColumn(Modifier.height(240.dp)) {
                        items(readIncomeSources(incomeSources)) { src ->
                            DeletableRow(src.name) { setSourceToDelete(sourceToDelete, src) }
                        }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { writeShowIncomeSourceManageDialog(showIncomeSourceManageDialog, false) }) { Text("Close") } }
        )
    }
    readSourceToDelete(sourceToDelete)?.let { src ->
        ConfirmDeleteDialog(src.name, { viewModel.deleteIncomeSource(src) }) { setSourceToDelete(sourceToDelete, null) }
    }

    readSelectedTxToClassify(selectedTxToClassify)?.let { tx ->
        ClassifyDialog(tx, viewModel, readCategories(categories), readIncomeSources(incomeSources), readAccounts(accounts), pickedCategory, pickedIncomeSource, selectedTxToClassify)
    }

    if (readShowBackupDialog(showBackupDialog)) {
        AlertDialog(
            onDismissRequest = { writeShowBackupDialog(showBackupDialog, false) },
            title = { Text(t("cloud_backup")) },
            text = {
                Column {
                    Text("Choose a passphrase. The backup can only be restored with it.", style = MaterialTheme.typography.bodySmall)
                    OutlinedTextField(readPassphrase(passphrase), { setPassphrase(passphrase, it) }, label = { Text("Passphrase") }, singleLine = true, visualTransformation = PasswordVisualTransformation())
                }
            },
            confirmButton = {
                Button(enabled = readPassphrase(passphrase).isNotBlank(), onClick = {
                    scope.launch {
                        val file = BackupManager.createEncryptedBackupFile(context, AppDatabase.getDatabase(context), readPassphrase(passphrase))
                        BackupManager.shareBackupFile(context, file)
                        Toast.makeText(context, "Backup created: ${file.name}", Toast.LENGTH_LONG).show()
                        setPassphrase(passphrase, "")
                        writeShowBackupDialog(showBackupDialog, false)
                    }
                }) { Text("Create & Share") }
            },
            dismissButton = { TextButton(onClick = { writeShowBackupDialog(showBackupDialog, false) }) { Text(t("cancel")) } }
        )
    }

    if (readShowRestoreDialog(showRestoreDialog)) {
        val uri = readRestoreFileUri(restoreFileUri)
        AlertDialog(
            onDismissRequest = { writeShowRestoreDialog(showRestoreDialog, false) },
            title = { Text("Restore Backup") },
            text = {
                Column {
                    OutlinedButton(onClick = { restoreLauncher.launch("*/*") }, modifier = Modifier.fillMaxWidth()) {
                        Text(if (uri == null) "Choose Backup File" else "Backup file selected ✓")
                    }
                    OutlinedTextField(readRestorePassphrase(restorePassphrase), { setRestorePassphrase(restorePassphrase, it) }, label = { Text("Passphrase") }, singleLine = true, visualTransformation = PasswordVisualTransformation())
                }
            },
            confirmButton = {
                Button(enabled = uri != null && readRestorePassphrase(restorePassphrase).isNotBlank(), onClick = {
                    scope.launch {
                        try {
                            // The picked file is a content URI, so it is restored from its stream.
                            BackupManager.restoreFromInputStream(context.contentResolver.openInputStream(uri!!)!!, readRestorePassphrase(restorePassphrase), AppDatabase.getDatabase(context))
                            Toast.makeText(context, "Backup restored successfully", Toast.LENGTH_LONG).show()
                            setRestorePassphrase(restorePassphrase, "")
                            writeRestoreFileUri(restoreFileUri, null)
                            writeShowRestoreDialog(showRestoreDialog, false)
                        } catch (e: Exception) {
                            Toast.makeText(context, "Restore failed: ${e.message}", Toast.LENGTH_LONG).show()
                        }
                    }
                }) { Text("Restore") }
            },
            dismissButton = { TextButton(onClick = { writeShowRestoreDialog(showRestoreDialog, false) }) { Text(t("cancel")) } }
        )
    }

    if (readShowGoogleBackupSetupGuideDialog(showGoogleBackupSetupGuideDialog)) {
        AlertDialog(
            onDismissRequest = { writeShowGoogleBackupSetupGuideDialog(showGoogleBackupSetupGuideDialog, false) },
            title = { Text("Google Account Auto-Backup") },
            text = {
                Column {
                    OutlinedTextField(readGoogleAccountInput(googleAccountInput), { setGoogleAccountInput(googleAccountInput, it) }, label = { Text("Google Email ID") }, singleLine = true)
                    Text("Backup Frequency:", fontWeight = FontWeight.SemiBold)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        FilterChip(selected = readSelectedFreq(selectedFreq) == "DAILY", onClick = { setSelectedFreq(selectedFreq, "DAILY") }, label = { Text("Daily") })
                        FilterChip(selected = readSelectedFreq(selectedFreq) == "WEEKLY", onClick = { setSelectedFreq(selectedFreq, "WEEKLY") }, label = { Text("Weekly") })
                    }
                    Text("A test backup is written first; auto-backup is then scheduled.", style = MaterialTheme.typography.bodySmall)
                }
            },
            confirmButton = {
                Button(enabled = !readIsRunningTest(isRunningTest), onClick = {
                    val clean = readGoogleAccountInput(googleAccountInput).trim()
                    if (clean.isNotBlank() && clean.contains("@")) {
                        setIsRunningTest(isRunningTest, true)
                        scope.launch { GoogleBackupTestTask(context, clean, selectedFreq, showGoogleBackupSetupGuideDialog, isRunningTest) }
                    } else {
                        Toast.makeText(context, "Please enter a valid Google email ID", Toast.LENGTH_SHORT).show()
                    }
                }) { Text("Test Backup & Enable") }
            },
            dismissButton = { TextButton(onClick = { writeShowGoogleBackupSetupGuideDialog(showGoogleBackupSetupGuideDialog, false) }) { Text(t("cancel")) } }
        )
    }

    if (readShowAutoDetectSetupGuideDialog(showAutoDetectSetupGuideDialog)) {
        val refresh = {
            setSmsGranted(smsGranted, AutoDetectionManager.isSmsPermissionGranted(context))
            setNotifListenerGranted(notifListenerGranted, AutoDetectionManager.isNotificationListenerGranted(context))
            setBattOptimized(battOptimized, AutoDetectionManager.isBatteryOptimizationIgnored(context))
        }
        LaunchedEffect(Unit) { refresh() }
        AlertDialog(
            onDismissRequest = { writeShowAutoDetectSetupGuideDialog(showAutoDetectSetupGuideDialog, false) },
            title = { Text("Auto-Detection Setup Guide") },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    GuideStep("Step 1: SMS Permission", readSmsGranted(smsGranted), "Bank SMS padhne ke liye SMS permission dein.", "Grant SMS Permission") {
                        smsPermissionLauncher.launch(arrayOf(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS, Manifest.permission.POST_NOTIFICATIONS))
                    }
                    GuideStep("Step 2: Notification Access", readNotifListenerGranted(notifListenerGranted), "UPI app notifications ke liye Notification Access chalu karein.", "Open Notification Access") {
                        context.startActivity(Intent(android.provider.Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))
                    }
                    BatteryOptimizationStep(context, battOptimized)
                }
            },
            confirmButton = {
                Button(onClick = {
                    refresh()
                    if (AutoDetectionManager.isAutoDetectionFullyReady(context)) {
                        AutoDetectionManager.setDetectionActive(context, true)
                        writeIsAutoDetectOn(isAutoDetectOn, true)
                        writeShowAutoDetectSetupGuideDialog(showAutoDetectSetupGuideDialog, false)
                    } else {
                        Toast.makeText(context, "Complete all steps to turn on auto-detection", Toast.LENGTH_SHORT).show()
                    }
                }) { Text("Done") }
            },
            dismissButton = { TextButton(onClick = { writeShowAutoDetectSetupGuideDialog(showAutoDetectSetupGuideDialog, false) }) { Text(t("cancel")) } }
        )
    }
}

// One settings card in the list, with the same gap below it as CloudBackupItem leaves.
@Composable
private fun LazyItemScope.SettingsCard(content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
        content = content
    )
    Spacer(Modifier.height(14.dp))
}

@Composable
private fun DeletableRow(label: String, onDelete: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f))
        IconButton(onClick = onDelete) { Icon(Icons.Default.Delete, "Delete $label", tint = ExpenseRed) }
    }
}

@Composable
private fun ConfirmDeleteDialog(name: String, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(t("delete")) },
        text = { Text("Are you sure you want to delete '$name'?") },
        confirmButton = {
            Button(onClick = { onConfirm(); onDismiss() }, colors = ButtonDefaults.buttonColors(containerColor = ExpenseRed)) { Text(t("delete")) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(t("cancel")) } }
    )
}

// Steps 1 and 2 of the auto-detection guide, in the form of BatteryOptimizationStep.
@Composable
private fun GuideStep(title: String, granted: Boolean, text: String, buttonLabel: String, onClick: () -> Unit) {
    Column(Modifier.padding(12.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Text(title, fontWeight = FontWeight.Bold, fontSize = 13.sp)
            Text(if (granted) "Granted ✅" else "Action Required ⚠️", fontWeight = FontWeight.Bold, fontSize = 9.sp, color = if (granted) SuccessGreen else WarningOrange)
        }
        Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
        OutlinedButton(onClick = onClick, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(6.dp)) { Text(buttonLabel, fontSize = 12.sp) }
    }
}

// Confirms a pending transaction with a category (debits) or an income source (credits) and an
// account, through classifyPendingTransaction.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ClassifyDialog(
    tx: FinancialTransaction,
    viewModel: MainViewModel,
    categories: List<CategoryEntity>,
    incomeSources: List<IncomeSourceEntity>,
    accounts: List<Account>,
    pickedCategory: MutableState<CategoryEntity?>,
    pickedIncomeSource: MutableState<IncomeSourceEntity?>,
    selectedTxToClassify: MutableState<FinancialTransaction?>
) {
    val isCredit = tx.type == TransactionType.INCOME || tx.type == TransactionType.REFUND || tx.type == TransactionType.REVERSAL
    val accountId = remember(tx) { mutableStateOf(tx.accountId) }
    val close = {
        setPickedCategory(pickedCategory, null)
        setPickedIncomeSource(pickedIncomeSource, null)
        writeSelectedTxToClassify(selectedTxToClassify, null)
    }
    AlertDialog(
        onDismissRequest = close,
        title = { Text("Classify ${FinancialEngine.formatRupees(tx.amountPaise)}") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                Text(if (isCredit) "Income Source" else t("category"), fontWeight = FontWeight.SemiBold)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    if (isCredit) {
                        incomeSources.forEach { src ->
                            FilterChip(selected = readPickedIncomeSource(pickedIncomeSource)?.id == src.id, onClick = { setPickedIncomeSource(pickedIncomeSource, src) }, label = { Text(src.name) })
                        }
                    } else {
                        categories.filter { it.type == CategoryType.EXPENSE }.forEach { cat ->
                            FilterChip(selected = readPickedCategory(pickedCategory)?.id == cat.id, onClick = { setPickedCategory(pickedCategory, cat) }, label = { Text(cat.name) })
                        }
                    }
                }
                Text(t("payment_mode"), fontWeight = FontWeight.SemiBold)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    accounts.forEach { acc ->
                        FilterChip(selected = accountId.value == acc.id, onClick = { accountId.value = acc.id }, label = { Text(acc.name) })
                    }
                }
            }
        },
        confirmButton = {
            Button(onClick = {
                val cat = readPickedCategory(pickedCategory)
                val src = readPickedIncomeSource(pickedIncomeSource)
                viewModel.classifyPendingTransaction(
                    transactionId = tx.id,
                    categoryId = cat?.id,
                    categoryName = cat?.name,
                    accountId = accountId.value,
                    incomeSourceId = src?.id,
                    incomeSourceName = src?.name
                )
                close()
            }) { Text(t("confirm_to_ledger")) }
        },
        dismissButton = { TextButton(onClick = close) { Text(t("cancel")) } }
    )
}
