/*
 * The setup wizard's steps: SetupGuideWizardSteps hands the modal's values to
 * SetupGuideWizardScaffoldContent (as State where the class takes State), whose scaffold shows the
 * top bar (step title, progress, skip), the bottom bar (back, next, finish) and the body of the
 * current step: permissions, bank accounts, expense categories, income sources, payment modes and
 * accounts, auto-backup, and the plans.
 */
package com.belnelor.moneymanager.ui.screens.onboarding

import android.Manifest
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belnelor.moneymanager.admin.AdminConfigManager
import com.belnelor.moneymanager.auth.UserAuthState
import com.belnelor.moneymanager.autodetect.AutoDetectionManager
import com.belnelor.moneymanager.backup.AutoBackupState
import com.belnelor.moneymanager.data.currency.CurrencyManager
import com.belnelor.moneymanager.data.local.entity.CategoryEntity
import com.belnelor.moneymanager.data.local.entity.IncomeSourceEntity
import com.belnelor.moneymanager.domain.Account
import com.belnelor.moneymanager.domain.FinancialDashboardSnapshot
import com.belnelor.moneymanager.domain.model.AccountType
import com.belnelor.moneymanager.domain.model.CategoryType
import com.belnelor.moneymanager.sync.CloudSubscriptionPlan
import com.belnelor.moneymanager.ui.theme.expenseRed
import com.belnelor.moneymanager.ui.theme.successGreen
import com.belnelor.moneymanager.ui.viewmodel.MainViewModel
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun SetupGuideWizardSteps(
    currentStep: MutableIntState,
    stepTitles: List<String>,
    context: Context,
    onDismissSkip: () -> Unit,
    onFinishCompleted: () -> Unit,
    authState: UserAuthState,
    multiPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    smsGranted: MutableState<Boolean>,
    contactsGranted: MutableState<Boolean>,
    notifListenerGranted: MutableState<Boolean>,
    postNotifGranted: MutableState<Boolean>,
    batteryIgnored: MutableState<Boolean>,
    accounts: List<Account>,
    showCreateAccountType: MutableState<AccountType?>,
    accountToEdit: MutableState<Account?>,
    categories: List<CategoryEntity>,
    viewModel: MainViewModel,
    incomeSources: List<IncomeSourceEntity>,
    onNavigateToAccountsTab: () -> Unit,
    snapshot: FinancialDashboardSnapshot,
    autoBackupState: AutoBackupState,
    scope: CoroutineScope,
    cloudPlans: List<CloudSubscriptionPlan>,
    onNavigateToAuth: () -> Unit,
    checkoutPlan: MutableState<CloudSubscriptionPlan?>
) {
    SetupGuideWizardScaffoldContent(
        currentStep, stepTitles, context, onDismissSkip, onFinishCompleted, rememberUpdatedState(authState),
        multiPermissionLauncher, smsGranted, contactsGranted, notifListenerGranted, postNotifGranted, batteryIgnored,
        rememberUpdatedState(accounts), showCreateAccountType, accountToEdit, rememberUpdatedState(categories), viewModel,
        rememberUpdatedState(incomeSources), onNavigateToAccountsTab, rememberUpdatedState(snapshot),
        rememberUpdatedState(autoBackupState), scope, rememberUpdatedState(cloudPlans), onNavigateToAuth, checkoutPlan
    )()
}

@Composable
internal fun SetupGuideTopBar(currentStep: MutableIntState, stepTitles: List<String>, context: Context, onDismissSkip: () -> Unit) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Setup Guide · Step ${currentStep.intValue + 1} of ${stepTitles.size}", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Text(stepTitles[currentStep.intValue], fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }
            TextButton(onClick = {
                Toast.makeText(context, "You can reopen the setup guide from Settings.", Toast.LENGTH_SHORT).show()
                onDismissSkip()
            }) { Text("Skip") }
        }
        Spacer(Modifier.height(8.dp))
        LinearProgressIndicator(progress = { (currentStep.intValue + 1f) / stepTitles.size }, modifier = Modifier.fillMaxWidth())
    }
}

/** On the last step a user without a paid plan skips buying one and finishes. */
@Composable
internal fun SetupGuideBottomBar(currentStep: MutableIntState, context: Context, onFinishCompleted: () -> Unit, authState: State<UserAuthState>) {
    Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        OutlinedButton(onClick = { currentStep.intValue-- }, enabled = currentStep.intValue > 0, modifier = Modifier.weight(1f)) { Text("Back") }
        if (currentStep.intValue < 6) {
            Button(onClick = { currentStep.intValue++ }, modifier = Modifier.weight(1f)) { Text("Next") }
        } else {
            Button(onClick = {
                Toast.makeText(context, "Setup complete!", Toast.LENGTH_SHORT).show()
                onFinishCompleted()
            }, modifier = Modifier.weight(1f)) { Text(if (authState.value.isPremium) "Finish" else "Skip & Finish") }
        }
    }
}

@Composable
internal fun SetupGuideContent(
    multiPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    context: Context,
    currentStep: MutableIntState,
    smsGranted: MutableState<Boolean>,
    contactsGranted: MutableState<Boolean>,
    notifListenerGranted: MutableState<Boolean>,
    postNotifGranted: MutableState<Boolean>,
    batteryIgnored: MutableState<Boolean>,
    accounts: State<List<Account>>,
    showCreateAccountType: MutableState<AccountType?>,
    accountToEdit: MutableState<Account?>,
    categories: State<List<CategoryEntity>>,
    viewModel: MainViewModel,
    incomeSources: State<List<IncomeSourceEntity>>,
    onNavigateToAccountsTab: () -> Unit,
    snapshot: State<FinancialDashboardSnapshot>,
    authState: State<UserAuthState>,
    autoBackupState: State<AutoBackupState>,
    scope: CoroutineScope,
    cloudPlans: State<List<CloudSubscriptionPlan>>,
    onNavigateToAuth: () -> Unit,
    checkoutPlan: MutableState<CloudSubscriptionPlan?>
) {
    // Filled by the add fields of steps 3 and 4, and by the backup section of step 6.
    val newName = remember(currentStep.intValue) { mutableStateOf("") }
    val backupEmail = remember { mutableStateOf(autoBackupState.value.linkedGoogleAccount ?: authState.value.email ?: "") }
    val selectedFreq = remember { mutableStateOf(autoBackupState.value.frequency) }
    val isTestingBackup = remember { mutableStateOf(false) }
    val sms = arrayOf(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS)

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        when (currentStep.intValue) {
            0 -> {
                Button(onClick = {
                    multiPermissionLauncher.launch(sms + Manifest.permission.READ_CONTACTS + Manifest.permission.POST_NOTIFICATIONS)
                }, modifier = Modifier.fillMaxWidth()) { Text("Grant All Permissions") }
                PermissionStatusCard("SMS Access", "Reads bank SMS alerts to record your transactions automatically.", smsGranted.value, "Allow SMS") {
                    multiPermissionLauncher.launch(sms)
                }
                PermissionStatusCard("Contacts", "Shows contact names in place of UPI ids and phone numbers.", contactsGranted.value, "Allow Contacts") {
                    multiPermissionLauncher.launch(arrayOf(Manifest.permission.READ_CONTACTS))
                }
                PermissionStatusCard("Notification Access", "Reads payment app notifications (GPay, PhonePe, Paytm).", notifListenerGranted.value, "Open Notification Access") {
                    context.startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
                PermissionStatusCard("Notifications", "Tells you when a transaction is detected.", postNotifGranted.value, "Allow Notifications") {
                    multiPermissionLauncher.launch(arrayOf(Manifest.permission.POST_NOTIFICATIONS))
                }
                PermissionStatusCard("Battery Optimization", "Keeps detection running in the background.", batteryIgnored.value, "Disable Optimization") {
                    AutoDetectionManager.requestIgnoreBatteryOptimization(context)
                }
            }
            1 -> {
                Text("Add the bank accounts you use, so detected transactions land in the right account.", fontSize = 13.sp)
                AccountRows(accounts.value.filter { it.accountType == AccountType.BANK || it.accountType == AccountType.SAVINGS }, snapshot.value, accountToEdit)
                Button(onClick = { showCreateAccountType.value = AccountType.BANK }, modifier = Modifier.fillMaxWidth()) { Text("Add Bank Account") }
                TextButton(onClick = onNavigateToAccountsTab) { Text("Open Accounts Tab") }
            }
            2, 3 -> {
                val isExpense = currentStep.intValue == 2
                Text(if (isExpense) "Your expense categories:" else "Your income sources:", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                val names = if (isExpense) categories.value.filter { it.type == CategoryType.EXPENSE }.map { it.name } else incomeSources.value.map { it.name }
                names.forEach { Text("• $it", fontSize = 13.sp) }
                OutlinedTextField(
                    value = newName.value,
                    onValueChange = { newName.value = it },
                    label = { Text(if (isExpense) "New category name" else "New income source") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                Button(onClick = {
                    if (newName.value.isNotBlank()) {
                        if (isExpense) viewModel.createCategory(newName.value, CategoryType.EXPENSE) else viewModel.createIncomeSource(newName.value)
                        newName.value = ""
                    }
                }, modifier = Modifier.fillMaxWidth()) { Text(if (isExpense) "Add Category" else "Add Income Source") }
            }
            4 -> {
                Text("Your payment modes and accounts. Tap one to edit it.", fontSize = 13.sp)
                AccountRows(accounts.value, snapshot.value, accountToEdit)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    listOf(AccountType.CASH, AccountType.WALLET, AccountType.CREDIT_CARD).forEach { type ->
                        OutlinedButton(onClick = { showCreateAccountType.value = type }, modifier = Modifier.weight(1f)) { Text("+ ${type.displayName}", fontSize = 11.sp) }
                    }
                }
            }
            5 -> WizardCard {
                AutoBackupSection(
                    AdminConfigManager.isFeatureAllowed("cloud_backup", authState.value.isPremium),
                    backupEmail, context, scope, autoBackupState, selectedFreq, isTestingBackup
                )
            }
            else -> {
                WizardCard { with(PlanCardContent(authState)) { Content() } }
                cloudPlans.value.forEach { plan ->
                    val isCurrentPlan = authState.value.isPremium && authState.value.planName.contains(plan.name, ignoreCase = true)
                    WizardCard { with(PaidPlanCardContent(plan, isCurrentPlan, authState, context, onNavigateToAuth, checkoutPlan)) { Content() } }
                }
            }
        }
    }
}

@Composable
private fun WizardCard(content: @Composable androidx.compose.foundation.layout.ColumnScope.() -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
        content = content
    )
}

/** One row per account with its balance; tapping Edit opens the modal's edit dialog. */
@Composable
private fun AccountRows(accounts: List<Account>, snapshot: FinancialDashboardSnapshot, accountToEdit: MutableState<Account?>) {
    accounts.forEach { acc ->
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(acc.name, fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
                Text("${acc.accountType.displayName} · ${CurrencyManager.format(snapshot.accountBalances[acc.id] ?: acc.openingBalancePaise)}", fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            TextButton(onClick = { accountToEdit.value = acc }) { Text("Edit") }
        }
    }
}

@Composable
internal fun PermissionStatusBadge(isGranted: Boolean) {
    Text(
        text = if (isGranted) "Granted" else "Not Granted",
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
        color = if (isGranted) successGreen else expenseRed,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold
    )
}

@Composable
internal fun PermissionButtonLabel(label: String) {
    Text(label)
}
