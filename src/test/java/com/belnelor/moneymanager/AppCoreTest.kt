/*
 * Launches MainActivity through ActivityScenario and checks app-wide behaviour: tab navigation, a
 * view-model save reaching the dashboard list, a detection intent's target, and report period
 * bounds. launch takes the activity's MainViewModel through ViewModelProvider inside onActivity.
 * It then blocks until the seeded cash account is listed, and tests act through that view model or
 * the UI. The scenario is kept so that close can shut the activity after every test.
 */
package com.belnelor.moneymanager

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.belnelor.moneymanager.data.local.AppDatabase
import com.belnelor.moneymanager.data.repository.MoneyRepository
import com.belnelor.moneymanager.domain.FinancialTransaction
import com.belnelor.moneymanager.domain.model.DetectionStatus
import com.belnelor.moneymanager.domain.model.PaymentChannel
import com.belnelor.moneymanager.domain.model.TransactionType
import com.belnelor.moneymanager.ui.viewmodel.MainViewModel
import com.belnelor.moneymanager.ui.viewmodel.ReportPeriodFilter
import java.util.Calendar
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppCoreTest {
    /**
     * An empty rule, because ActivityScenario starts the activity. That lets a test pass its own
     * intent.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<MoneyManagerApp>()

    private var scenario: ActivityScenario<MainActivity>? = null

    @After fun close() { scenario?.close() }

    private fun launch(intent: Intent = Intent(context, MainActivity::class.java)): MainViewModel {
        var viewModel: MainViewModel? = null
        // onActivity runs on the main thread before launch returns, so viewModel is set by the
        // time waitFor reads it.
        scenario = ActivityScenario.launch<MainActivity>(intent).onActivity { viewModel = ViewModelProvider(it)[MainViewModel::class.java] }
        // The first open of the database seeds the default accounts.
        waitFor { viewModel!!.activeAccounts.value.any { it.id == "default_cash_acc" } }
        return viewModel!!
    }

    /**
     * Only selectable nodes are taken, so other text with the same words is not matched as a tab.
     */
    private fun tab(label: String) = compose.onNode(hasText(label) and isSelectable())

    /** Room emits on its own threads and the view model's flows take it on the main looper: idle it while waiting. */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(10_000) {
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    /** Waits until the dashboard's list, scrolled as needed, shows the text. */
    private fun waitForText(text: String) = compose.waitUntil(10_000) {
        // Substring matching is used because the row can show the name together with other text.
        runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text, substring = true)) }.isSuccess
    }

    @Test fun startsOnTheDashboardAndEachTabOpensItsScreen() {
        launch()
        tab("Home").assertIsSelected()
        // Every tab is opened from Home, and Home is selected again after each one. Each check
        // therefore starts from the same state.
        for (label in listOf("Transactions", "Reports", "Accounts / Banks", "Settings")) {
            tab(label).performClick()
            tab(label).assertIsSelected()
            tab("Home").performClick()
            tab("Home").assertIsSelected()
        }
    }

    @Test fun anExpenseSavedThroughTheViewModelShowsInRecentTransactions() {
        val viewModel = launch()
        // 45_000 paise is ₹450, saved as a cash food expense on the seeded cash account. The payee
        // text is what the list is then searched for.
        viewModel.addExpense(45_000, "cat_food", "Food and Groceries", "default_cash_acc", PaymentChannel.CASH, "Sharma Sweets", null, null)
        waitForText("Sharma Sweets")
    }

    @Test fun aDetectionNotificationOpensTheDashboardWithThePendingTransaction() {
        runBlocking {
            // Writes the pending row straight through the repository before launch, so it is in
            // the database when the activity starts.
            MoneyRepository(AppDatabase.getDatabase(context)).saveTransaction(
                FinancialTransaction(
                    id = "tx_pending", type = TransactionType.EXPENSE, amountPaise = 120_000, dateMillis = System.currentTimeMillis(),
                    accountId = "default_bank_acc", merchantOrPayee = "Gupta Traders", isAutoDetected = true,
                    detectionStatus = DetectionStatus.PENDING_CLASSIFICATION
                )
            )
        }
        // The extras name the pending row and a navigation target. The test expects Home to stay
        // selected and the row to be listed.
        launch(Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            putExtra(MainActivity.EXTRA_TRANSACTION_ID, "tx_pending")
            putExtra(MainActivity.EXTRA_NAVIGATE_TO, "pending_classification")
        })
        tab("Home").assertIsSelected()
        waitForText("Gupta Traders")
    }

    @Test fun periodBoundsTakeTheFirstAndLastMinutesOfTheMonth() {
        val viewModel = launch()
        // Times are taken in Asia/Kolkata; 00:00:30 on the 1st lies just inside this month.
        val firstOfThisMonth = Calendar.getInstance(TimeZone.getTimeZone("Asia/Kolkata")).apply {
            set(Calendar.DAY_OF_MONTH, 1); set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 30); set(Calendar.MILLISECOND, 0)
        }
        val lastMinuteOfLastMonth = firstOfThisMonth.timeInMillis - 60_000 // 23:59:30 on the last day of last month
        // Going back one month keeps day 1 and 00:00:30, so this is the first minute of last
        // month.
        val firstOfLastMonth = (firstOfThisMonth.clone() as Calendar).apply { add(Calendar.MONTH, -1) }.timeInMillis
        // The amounts 100, 200 and 400 paise are chosen so each total shows exactly which rows
        // were counted. This month holds 100, and last month holds 200 + 400 = 600.
        for ((amount, date) in listOf(100L to firstOfThisMonth.timeInMillis, 200L to firstOfLastMonth, 400L to lastMinuteOfLastMonth)) {
            viewModel.addExpense(amount, "cat_food", "Food and Groceries", "default_cash_acc", PaymentChannel.CASH, "Shop", null, null, date)
        }
        waitFor { viewModel.currentPeriodReport.value.totalExpensePaise == 100L }
        // Changes the filter on the main thread once the UI is idle.
        compose.runOnIdle { viewModel.setPeriodFilter(ReportPeriodFilter.LAST_MONTH) }
        waitFor { viewModel.currentPeriodReport.value.totalExpensePaise == 600L }
    }
}
