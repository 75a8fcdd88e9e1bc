/*
 * Shows the setup guide wizard as a Material 3 scaffold whose top bar, bottom bar and step body
 * all share the caller's currentStep state, so a step change made in one part is seen by the
 * others on the next recomposition. The class keeps no state of its own: it stores the state
 * holders, callbacks, coroutine scope and permission launcher that its caller passes in, and
 * forwards them on each composition. Most inputs go only to the step body. Context and currentStep
 * reach all three parts, and authState reaches both the bottom bar and the body.
 */
package com.belnelor.moneymanager.ui.screens.onboarding

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.belnelor.moneymanager.auth.UserAuthState
import com.belnelor.moneymanager.backup.AutoBackupState
import com.belnelor.moneymanager.data.local.entity.CategoryEntity
import com.belnelor.moneymanager.data.local.entity.IncomeSourceEntity
import com.belnelor.moneymanager.domain.Account
import com.belnelor.moneymanager.domain.FinancialDashboardSnapshot
import com.belnelor.moneymanager.domain.model.AccountType
import com.belnelor.moneymanager.sync.CloudSubscriptionPlan
import com.belnelor.moneymanager.ui.viewmodel.MainViewModel
import kotlinx.coroutines.CoroutineScope

@OptIn(ExperimentalMaterial3Api::class)
internal class SetupGuideWizardScaffoldContent(
    private val currentStep: MutableIntState,
    private val stepTitles: List<String>,
    private val context: Context,
    private val onDismissSkip: () -> Unit,
    private val onFinishCompleted: () -> Unit,
    private val authState: State<UserAuthState>,
    private val multiPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val smsGranted: MutableState<Boolean>,
    private val contactsGranted: MutableState<Boolean>,
    private val notifListenerGranted: MutableState<Boolean>,
    private val postNotifGranted: MutableState<Boolean>,
    private val batteryIgnored: MutableState<Boolean>,
    private val accounts: State<List<Account>>,
    private val showCreateAccountType: MutableState<AccountType?>,
    private val accountToEdit: MutableState<Account?>,
    private val categories: State<List<CategoryEntity>>,
    private val viewModel: MainViewModel,
    private val incomeSources: State<List<IncomeSourceEntity>>,
    private val onNavigateToAccountsTab: () -> Unit,
    private val snapshot: State<FinancialDashboardSnapshot>,
    private val autoBackupState: State<AutoBackupState>,
    private val scope: CoroutineScope,
    private val cloudPlans: State<List<CloudSubscriptionPlan>>,
    private val onNavigateToAuth: () -> Unit,
    private val checkoutPlan: MutableState<CloudSubscriptionPlan?>
) {
    @Composable
    operator fun invoke() {
        Scaffold(
            topBar = {
                SetupGuideTopBar(
                    currentStep, stepTitles, context, onDismissSkip
                )
            },
            bottomBar = {
                SetupGuideBottomBar(
                    currentStep, context, onFinishCompleted, authState
                )
            }
        ) { padding ->
            Box(Modifier.padding(padding)) {
            SetupGuideContent(
                multiPermissionLauncher, context, currentStep, smsGranted, contactsGranted,
                notifListenerGranted, postNotifGranted, batteryIgnored, accounts,
                showCreateAccountType, accountToEdit, categories, viewModel, incomeSources,
                onNavigateToAccountsTab, snapshot, authState, autoBackupState,
                scope, cloudPlans, onNavigateToAuth, checkoutPlan
            )
            }
        }
    }

}
