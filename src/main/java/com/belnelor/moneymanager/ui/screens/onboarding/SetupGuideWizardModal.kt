/*
 * Shows the onboarding setup guide as a full-screen dialog with seven steps, and draws a card for
 * one permission with its granted or missing status. The main composable collects state from the
 * view model and shared singletons, keeps its own permission flags and step index, and passes all
 * of it to SetupGuideWizardSteps to draw the steps. The permission flags are re-read whenever the
 * screen resumes and after each permission request returns. Three nullable state holders, which
 * the steps can set, decide whether the create-account, edit-account or plan checkout dialog is
 * drawn on top.
 */
package com.belnelor.moneymanager.ui.screens.onboarding

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.belnelor.moneymanager.auth.AuthManager
import com.belnelor.moneymanager.autodetect.AutoDetectionManager
import com.belnelor.moneymanager.backup.GoogleDriveAutoBackupManager
import com.belnelor.moneymanager.data.local.UserProfileManager
import com.belnelor.moneymanager.domain.Account
import com.belnelor.moneymanager.domain.model.AccountType
import com.belnelor.moneymanager.sync.CloudSubscriptionPlan
import com.belnelor.moneymanager.sync.FirestoreSyncManager
import com.belnelor.moneymanager.ui.components.PlanCheckoutDialog
import com.belnelor.moneymanager.ui.screens.accounts.CreateAccountDialog
import com.belnelor.moneymanager.ui.screens.accounts.EditAccountDialog
import com.belnelor.moneymanager.ui.theme.expenseRed
import com.belnelor.moneymanager.ui.theme.successGreen
import com.belnelor.moneymanager.ui.viewmodel.MainViewModel
import kotlinx.coroutines.launch

@Composable
fun SetupGuideWizardModal(
    viewModel: MainViewModel,
    initialStep: Int = 0,
    onDismissSkip: () -> Unit,
    onFinishCompleted: () -> Unit,
    onNavigateToAccountsTab: () -> Unit,
    onNavigateToAuth: () -> Unit
) {
    // The context is used for the permission checks, the SMS setup that runs after a grant, and
    // the toasts.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current
    // Each collected flow recomposes the wizard whenever it emits, so the steps always see current
    // accounts, categories, auth and backup state.
    val accounts by viewModel.activeAccounts.collectAsState()
    // createAccount checks duplicates against allAccounts, which follows the database only while collected.
    viewModel.allAccounts.collectAsState()
    val categories by viewModel.activeCategories.collectAsState()
    val incomeSources by viewModel.incomeSources.collectAsState()
    val snapshot by viewModel.dashboardSnapshot.collectAsState()
    val authState by AuthManager.authState.collectAsState()
    val userProfile by UserProfileManager.userProfile.collectAsState()
    val autoBackupState by GoogleDriveAutoBackupManager.state.collectAsState()
    val cloudPlans by FirestoreSyncManager.cloudPlans.collectAsState()
    val liveGatewayConfig by FirestoreSyncManager.gatewayConfig.collectAsState()

    // Keyed on initialStep, so a new value from the caller resets the step. The value is clamped
    // to the seven title indices: 9 becomes 6, which is "7. Select Your Plan", and -1 becomes 0.
    val currentStep = remember(initialStep) { mutableIntStateOf(initialStep.coerceIn(0, 6)) }
    // These flags are read once on first composition. Without refreshPermissionStates they would
    // go stale after the user grants access elsewhere, for example in system settings.
    val smsGranted = remember { mutableStateOf(AutoDetectionManager.isSmsPermissionGranted(context)) }
    val contactsGranted = remember {
        mutableStateOf(
            androidx.core.content.ContextCompat.checkSelfPermission(
                context,
                android.Manifest.permission.READ_CONTACTS
            ) == android.content.pm.PackageManager.PERMISSION_GRANTED
        )
    }
    val notifListenerGranted = remember { mutableStateOf(AutoDetectionManager.isNotificationListenerGranted(context)) }
    val postNotifGranted = remember { mutableStateOf(AutoDetectionManager.isPostNotificationGranted(context)) }
    val batteryIgnored = remember { mutableStateOf(AutoDetectionManager.isBatteryOptimizationIgnored(context)) }

    // Re-reads all five flags. Auto-detection is switched on only when the manager reports it
    // fully ready. This function never switches it off.
    fun refreshPermissionStates() {
        smsGranted.value = AutoDetectionManager.isSmsPermissionGranted(context)
        contactsGranted.value = androidx.core.content.ContextCompat.checkSelfPermission(
            context,
            android.Manifest.permission.READ_CONTACTS
        ) == android.content.pm.PackageManager.PERMISSION_GRANTED
        notifListenerGranted.value = AutoDetectionManager.isNotificationListenerGranted(context)
        postNotifGranted.value = AutoDetectionManager.isPostNotificationGranted(context)
        batteryIgnored.value = AutoDetectionManager.isBatteryOptimizationIgnored(context)
        if (AutoDetectionManager.isAutoDetectionFullyReady(context)) {
            AutoDetectionManager.setDetectionActive(context, true)
        }
    }

    // Re-read permission states whenever the screen resumes.
    DisposableEffect(lifecycleOwner) {
        // Refreshing on ON_RESUME picks up changes the user made while away from the app, which no
        // permission launcher reports.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                refreshPermissionStates()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer on dispose, or when the lifecycle owner changes, stops a stale
        // observer from writing into state this composition no longer uses.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // The result map is ignored: the callback re-reads every flag instead. SMS setup runs only if
    // SMS access is granted at that moment. It runs in the composition's scope, so it is cancelled
    // if the wizard leaves composition.
    val multiPermissionLauncher = androidx.activity.compose.rememberLauncherForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions()
    ) {
        refreshPermissionStates()
        if (AutoDetectionManager.isSmsPermissionGranted(context)) {
            scope.launch {
                syncRecentBankSmsOnGrant(context)
            }
        }
    }

    // A non-null value opens the matching dialog below, and resetting it to null closes it. The
    // AccountType given here becomes the create dialog's initial type.
    val showCreateAccountType = remember { mutableStateOf<AccountType?>(null) }
    val accountToEdit = remember { mutableStateOf<Account?>(null) }
    val checkoutPlan = remember { mutableStateOf<CloudSubscriptionPlan?>(null) }

    // Indices 0 to 6 line up with the clamped range of currentStep. The list is rebuilt on every
    // recomposition.
    val stepTitles = listOf(
        "1. App Permissions",
        "2. Add Bank Details",
        "3. Expense Categories",
        "4. Income Sources",
        "5. Payment Modes & Accounts",
        "6. Backup Setup",
        "7. Select Your Plan"
    )

    // Back press calls onDismissSkip the same way a skip does. Taps outside are ignored so a stray
    // touch cannot close the wizard. The platform width is turned off so the surface fills the
    // screen.
    Dialog(
        onDismissRequest = onDismissSkip,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false
        )
    ) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background
        ) {
            // The state holders are passed as MutableState, not plain values, so the steps can
            // change the step, the permission flags and the dialog triggers directly.
            SetupGuideWizardSteps(
                currentStep = currentStep,
                stepTitles = stepTitles,
                context = context,
                onDismissSkip = onDismissSkip,
                onFinishCompleted = onFinishCompleted,
                authState = authState,
                multiPermissionLauncher = multiPermissionLauncher,
                smsGranted = smsGranted,
                contactsGranted = contactsGranted,
                notifListenerGranted = notifListenerGranted,
                postNotifGranted = postNotifGranted,
                batteryIgnored = batteryIgnored,
                accounts = accounts,
                showCreateAccountType = showCreateAccountType,
                accountToEdit = accountToEdit,
                categories = categories,
                viewModel = viewModel,
                incomeSources = incomeSources,
                onNavigateToAccountsTab = onNavigateToAccountsTab,
                snapshot = snapshot,
                autoBackupState = autoBackupState,
                scope = scope,
                cloudPlans = cloudPlans,
                onNavigateToAuth = onNavigateToAuth,
                checkoutPlan = checkoutPlan
            )
        }
    }

    // On confirm, the account is created, a toast is shown and the holder is cleared. Both confirm
    // and dismiss reset it to null, which removes the dialog.
    showCreateAccountType.value?.let { type ->
        CreateAccountDialog(
            initialType = type,
            onDismiss = { showCreateAccountType.value = null },
            onConfirm = { name, accType, openingPaise, bankProvider, last4, creditLimit, billingDay, dueDay ->
                viewModel.createAccount(name, accType, openingPaise, bankProvider, last4, creditLimit, billingDay, dueDay)
                Toast.makeText(context, "Account '$name' added!", Toast.LENGTH_SHORT).show()
                showCreateAccountType.value = null
            }
        )
    }

    accountToEdit.value?.let { acc ->
        val ccSummary = snapshot.creditCardSummaries.find { it.accountId == acc.id }
        EditAccountDialog(
            account = acc,
            summary = ccSummary,
            onDismiss = { accountToEdit.value = null },
            onConfirm = { updated ->
                viewModel.updateAccount(updated)
                Toast.makeText(context, "Account '${updated.name}' updated!", Toast.LENGTH_SHORT).show()
                accountToEdit.value = null
            }
        )
    }

    // Dismiss closes only the checkout, leaving the wizard open. A verified payment closes the
    // checkout and then calls onFinishCompleted, which ends the wizard.
    checkoutPlan.value?.let { plan ->
        PlanCheckoutDialog(
            plan = plan,
            authState = authState,
            userProfile = userProfile,
            liveGatewayConfig = liveGatewayConfig,
            onDismiss = { checkoutPlan.value = null },
            onPaymentSuccess = {
                checkoutPlan.value = null
                onFinishCompleted()
            }
        )
    }
}

/**
 * Draws a title with a status badge, then a description, then an action button that appears only
 * while the permission is missing.
 */
@Composable
internal fun PermissionStatusCard(
    title: String,
    description: String,
    isGranted: Boolean,
    buttonLabel: String,
    onAction: () -> Unit
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) lets the title take the remaining width, which keeps the badge at the
                // end of the row.
                Text(title, fontWeight = FontWeight.Bold, fontSize = 13.sp, modifier = Modifier.weight(1f))
                Surface(
                    shape = RoundedCornerShape(6.dp),
                    color = if (isGranted) {
                        successGreen.copy(alpha = 0.18f)
                    } else {
                        expenseRed.copy(alpha = 0.18f)
                    }
                ) {
                    PermissionStatusBadge(isGranted)
                }
            }
            Spacer(modifier = Modifier.height(4.dp))
            Text(description, fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)

            // Once the permission is granted, the card has no button and no onAction can be
            // triggered from it.
            if (!isGranted) {
                Spacer(modifier = Modifier.height(8.dp))
                OutlinedButton(
                    onClick = onAction,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(8.dp)
                ) {
                    PermissionButtonLabel(buttonLabel)
                }
            }
        }
    }
}
