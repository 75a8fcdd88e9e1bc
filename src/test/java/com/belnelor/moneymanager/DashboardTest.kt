/*
 * Tests the home dashboard of MainActivity: balances and monthly figures after an expense, the
 * card of SMS-detected transactions, an admin broadcast banner, and the quick action buttons. Data
 * goes in through MainViewModel or, for detection, through Inbox, a content provider registered
 * under the sms authority that serves made-up bank alerts once READ_SMS is granted. The helpers
 * poll the semantics tree because database writes reach the screen asynchronously, and beside
 * links a value or a button to the label in the same card by sibling relation.
 */
package com.belnelor.moneymanager

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.lifecycle.ViewModelProvider
import com.belnelor.moneymanager.admin.AdminConfigManager
import com.belnelor.moneymanager.data.local.entity.LoanType
import com.belnelor.moneymanager.domain.model.PaymentChannel
import com.belnelor.moneymanager.ui.i18n.LanguageManager
import com.belnelor.moneymanager.ui.viewmodel.MainViewModel
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DashboardTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    @Before fun seeded() = awaitSeed()
    private val vm get() = ViewModelProvider(rule.activity)[MainViewModel::class.java]

    /**
     * Polls for up to ten seconds, either until a substring match appears (gone = false) or until
     * none is left (gone = true).
     */
    private fun waitText(text: String, gone: Boolean = false) = rule.waitUntil(10_000) {
        rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty() == gone
    }
    private fun t(key: String) = LanguageManager.str(key)
    /** Scrolls the list until a node with [text] is composed (waiting for the database). */
    private fun show(text: String) = rule.waitUntil(5000) {
        // A throw means the target is not composed yet, or that there is not exactly one
        // scrollable node; either way it is tried again until five seconds pass.
        runCatching { rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text, substring = true)) }.isSuccess
    }
    /** The amount beside a label in one dashboard card, or a button beside a detected payee. */
    private fun beside(label: String, text: String) = rule.onAllNodes(hasText(text) and hasAnySibling(hasText(label))).onFirst()

    @Test fun summaryAndBalancesFollowAnExpense() {
        // 25050 paise from a cash account that starts at zero shows as -₹250.50 in cash and
        // savings, as ₹250.50 out, and as -₹250.50 net savings, because no income was added.
        vm.addExpense(25050, "c1", "Food", "default_cash_acc", PaymentChannel.CASH, "Cafe", null, null)
        show(t("cash_and_savings"))
        waitText("-₹250.50")
        beside(t("cash_and_savings"), "-₹250.50").assertExists()
        show(t("out_amount"))
        // Polled separately because the monthly figures can arrive after the balance card.
        rule.waitUntil(10_000) { runCatching { beside(t("out_amount"), "₹250.50").assertExists() }.isSuccess }
        beside(t("net_savings"), "-₹250.50").assertExists()
        show("Cafe")
    }

    @Test fun detectedTransactionsConfirmIgnoreAndResync() {
        // Three alerts that differ in payee, amount and the last digit of the reference. The index
        // makes each reference unique, so the three do not look like duplicates of one another.
        Inbox.bodies = listOf("SWIGGY" to "120.00", "ZOMATO" to "300.00", "UBER" to "75.00").mapIndexed { i, (payee, amount) ->
            "Sent Rs.$amount From HDFC Bank A/C x4321 To $payee On 05/01/25 Ref 51234567890$i"
        }
        // Registers Inbox for the sms authority, so the app's inbox queries reach it.
        Robolectric.setupContentProvider(Inbox::class.java, "sms")
        // Without this grant the sync would not read the inbox.
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.READ_SMS)
        rule.onNode(hasScrollToNodeAction()).performTouchInput { swipeDown() }   // pull to refresh: inbox sync
        waitText("Detected Transactions (3)")

        beside("Paid to SWIGGY", "Classify").performClick()
        rule.onNodeWithText("Food and Groceries").performSemanticsAction(SemanticsActions.OnClick)   // in the dialog's inner list
        rule.onNodeWithText("Confirm").performClick()
        waitText("Detected Transactions (2)")
        // Confirming saves SWIGGY as an EXPENSE in the chosen category, and the monthly outflow
        // then shows its ₹120.00.
        val confirmed = vm.allTransactions.value.single { it.merchantOrPayee == "SWIGGY" }
        assertEquals("EXPENSE" to "Food and Groceries", confirmed.type.name to confirmed.categoryName)
        show(t("out_amount"))
        beside(t("out_amount"), "₹120.00").assertExists()

        show("Paid to ZOMATO")
        // Ignoring ZOMATO brings the count to 1. The re-sync below reads all three alerts again,
        // yet neither the confirmed nor the ignored one comes back.
        beside("Paid to ZOMATO", "Ignore").performClick()
        waitText("Detected Transactions (1)")
        rule.onNodeWithText("Sync SMS").performClick()
        waitText("Syncing...", gone = true)
        rule.onNodeWithText("Detected Transactions (1)", substring = true).assertExists()
        rule.onNodeWithText("Paid to ZOMATO").assertDoesNotExist()
        rule.onNodeWithText("Paid to SWIGGY").assertDoesNotExist()

        // Repaying an existing loan from a payment offers borrowed loans only; a lent one is not picked.
        vm.createLoan("Asha", null, LoanType.LENT, 50_000)
        // The loan must be stored before the dialog opens, or the lent loan would be missing from
        // the records the dialog could offer.
        rule.waitUntil(5000) { vm.allLoans.value.isNotEmpty() }
        beside("Paid to UBER", "Classify").performClick()
        // Restricted to the dialog, because Loan can also be matched outside it.
        rule.onNode(hasText("Loan") and hasAnyAncestor(isDialog())).performSemanticsAction(SemanticsActions.OnClick)
        rule.onNodeWithText("Existing").performSemanticsAction(SemanticsActions.OnClick)
        rule.onNodeWithText("Confirm").performClick()
        // Confirming with no loan picked is refused with this toast.
        assertEquals("Please select an existing loan record", ShadowToast.getTextOfLatestToast())
    }

    @Test fun adminBroadcastShowsOpensAndDismisses() {
        // A broadcast with a title, a message and a link; the banner shows both texts.
        AdminConfigManager.sendBroadcastNotification("Festive offer", "Half price on Pro", "2.0", "https://example.com/offer")
        waitText("Festive offer")
        rule.onNodeWithText("Half price on Pro").assertExists()
        rule.onNodeWithText("Open Link").performClick()
        val view = shadowOf(rule.activity.application).nextStartedActivity
        // Open Link starts ACTION_VIEW on the broadcast's URL.
        assertEquals(Intent.ACTION_VIEW to "https://example.com/offer", view.action to view.dataString)
        // The other clickable sibling of the title, not Open Link, dismisses the banner.
        rule.onNode(hasClickAction() and hasAnySibling(hasText("Festive offer")) and !hasText("Open Link")).performClick()
        waitText("Festive offer", gone = true)
    }

    @Test fun quickActionsOpenTheirScreens() {
        // Each pair is a button label and the string key of the screen it opens.
        listOf("Expense" to "add_expense", "Income" to "add_income", "Transfer" to "transfer", "Pay CC bill" to "pay_cc_bill").forEach { (button, title) ->
            show(button)
            rule.onNode(hasText(button) and hasClickAction()).performClick()
            // Leaving home hides the monthly summary; after going back it shows again.
            waitText(t("monthly_summary"), gone = true)
            rule.onAllNodesWithText(t(title)).onFirst().assertExists()
            // The back dispatch has to run on the UI thread.
            rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
            waitText(t("monthly_summary"))
        }
    }

    /** The SMS inbox the inbox sync reads: one bank alert per body, a minute apart. */
    class Inbox : ContentProvider() {
        /**
         * Shared by every provider instance and set by the test before the sync queries.
         */
        companion object { var bodies = listOf<String>() }
        override fun onCreate() = true
        /**
         * Ignores projection, selection and sort order. Each body becomes one row from the same
         * sender, dated i minutes before now, so the first body is the newest.
         */
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
            MatrixCursor(arrayOf("address", "body", "date")).apply {
                bodies.forEachIndexed { i, body -> addRow(arrayOf("VM-HDFCBK", body, System.currentTimeMillis() - i * 60_000L)) }
            }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    }
}
