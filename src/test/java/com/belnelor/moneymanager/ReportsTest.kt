/*
 * Drives the Reports screen of a Robolectric-hosted MainActivity. It covers period totals and the
 * category breakdown, CSV and PDF export through the share chooser, and CSV import through a
 * document pick. Transactions are added straight through MainViewModel. The helpers scroll the
 * report list and idle the main looper while polling, because the report recomputes from the
 * database asynchronously. Exports are checked through the chooser's inner intent and the files
 * written to the cache directory.
 */
package com.belnelor.moneymanager

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModelProvider
import com.belnelor.moneymanager.admin.AdminConfigManager
import com.belnelor.moneymanager.domain.model.PaymentChannel
import com.belnelor.moneymanager.ui.viewmodel.MainViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ReportsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    @Before fun seeded() = awaitSeed()
    private val vm get() = ViewModelProvider(rule.activity)[MainViewModel::class.java]

    private fun openReports() {
        // onFirst is used because the label can match more than one node.
        rule.onAllNodesWithText("Reports").onFirst().performClick()
        rule.waitForIdle()
    }

    /** Scrolls the list until a node with [text] is composed (waiting for the database). */
    private fun show(text: String) = rule.waitUntil(5000) {
        // performScrollToNode throws while no child matches yet. runCatching turns that into false
        // so waitUntil retries.
        runCatching { rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text)) }.isSuccess
    }

    /** Waits for [cond], running the main looper, where the screen's coroutines resume. */
    private fun until(cond: () -> Boolean) = rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); cond() }

    /**
     * Like waitText in the other tests, but it goes through until so pending main-thread work runs
     * between checks.
     */
    private fun waitText(text: String) = until { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** The share chooser's inner intent, with the file it streams. */
    private fun sharedFile(): Intent {
        // The chooser is read from the application's shadow rather than the activity's.
        val chooser = shadowOf(rule.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // If the chooser carries no inner intent, the !! fails the test with a null-pointer error.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT)!!
    }

    @Test fun periodTotalsAndCategoryBreakdown() {
        // Amounts are in paise: ₹5,000 income and two cash expenses of ₹120 and ₹80. The period
        // should show ₹200 spent and ₹4,800 left.
        vm.addIncome(500000, null, "Salary", null, null, "default_bank_acc", PaymentChannel.BANK_TRANSFER, null, null)
        vm.addExpense(12000, "c1", "Food", "default_cash_acc", PaymentChannel.CASH, null, null, null)
        vm.addExpense(8000, "c2", "Travel", "default_cash_acc", PaymentChannel.CASH, null, null, null)
        openReports()
        waitText("₹200.00")
        // ₹5,000.00 can appear on more than one node, so only the first is checked.
        rule.onAllNodesWithText("₹5,000.00").onFirst().assertExists()
        rule.onNodeWithText("₹4,800.00").assertExists()
        show("Food")
        rule.onNodeWithText("₹120.00").assertExists()
        rule.onNodeWithText("Travel").assertExists()
        vm.addExpense(3000, "c2", "Travel", "default_cash_acc", PaymentChannel.CASH, null, null, null)   // while the report shows
        // Travel becomes ₹80 + ₹30 = ₹110, which shows the breakdown updating while the screen is
        // open.
        waitText("₹110.00")
        show("Last Month")
        rule.onNodeWithText("Last Month").performScrollTo().performClick()
        // Switching to Last Month drops these current transactions, so the ₹200 total disappears
        // and the empty message shows.
        until { rule.onAllNodesWithText("₹200.00").fetchSemanticsNodes().isEmpty() }
        show("No expenses in this period")
        rule.onNodeWithText("Food").assertDoesNotExist()
    }

    @Test fun exportExcelSharesCsvOrShowsLock() {
        vm.addExpense(12000, "c1", "Food", "default_cash_acc", PaymentChannel.CASH, null, null, null)
        openReports()
        waitText("₹120.00")
        show("Export Excel")
        rule.onNodeWithText("Export Excel").performClick()
        val send = sharedFile()
        assertEquals("text/csv", send.type)
        // Exactly one .csv file must exist in cacheDir/exports. single throws if there is none or
        // more than one.
        val csv = File(rule.activity.cacheDir, "exports").listFiles()!!.single { it.name.endsWith(".csv") }
        assertTrue(csv.readText().contains("Food"))

        AdminConfigManager.toggleFeatureEntitlement("excel_export", forFree = true)
        // After free users lose the feature, the same button only shows a toast.
        rule.onNodeWithText("Export Excel").performClick()
        assertTrue(ShadowToast.getTextOfLatestToast().contains("locked"))
    }

    @Test fun sharePdfSharesStatement() {
        openReports()
        show("Share PDF")
        rule.onNodeWithText("Share PDF").performClick()
        val uri = sharedFile().getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertTrue(uri.toString().startsWith("content://com.belnelor.moneymanager.fileprovider/"))
    }

    @Test fun importCsvAddsRowsAndCountsBadOnes() {
        val file = File(rule.activity.cacheDir, "import.csv")
        // The file has a header, one valid row of 1.15, and one row with an empty date that the
        // importer must skip.
        file.writeText("Date,Type,Amount,Category\n2024-06-10,Expense,1.15,Books\n,Expense,10,Books\n")
        openReports()
        show("Import CSV")
        rule.onNodeWithText("Import CSV").performClick()
        val request = shadowOf(rule.activity).nextStartedActivityForResult
        // Answers the document pick with a file URI pointing at the CSV written above.
        shadowOf(rule.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        until { ShadowToast.getTextOfLatestToast()?.startsWith("Imported") == true }
        // One row imported and one skipped, matching the two data rows.
        assertEquals("Imported 1 transactions successfully (1 skipped)", ShadowToast.getTextOfLatestToast())
        show("All Time")
        // All Time is chosen so the imported row shows whatever the current period is.
        rule.onNodeWithText("All Time").performScrollTo().performClick()
        show("Books")
        rule.onAllNodesWithText("₹1.15").onFirst().assertExists()   // rounded to paise, not cut
    }
}
