/*
 * Drives MainActivity under Robolectric through the accounts list, the credit-card dashboard and
 * the transactions tab, and asserts on the composed text. Data goes in through the activity's
 * MainViewModel, or straight through the DAO for a detected row. Every test waits for seeding
 * before it starts, and the helpers then poll the semantics tree, because writes reach the screen
 * asynchronously. Localized labels come from LanguageManager keys and other labels are literals,
 * so renaming either one breaks the matching lookups.
 */
package com.belnelor.moneymanager

import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.belnelor.moneymanager.data.local.AppDatabase
import com.belnelor.moneymanager.data.local.entity.TransactionEntity
import com.belnelor.moneymanager.domain.FinancialTransaction
import com.belnelor.moneymanager.domain.model.AccountType
import com.belnelor.moneymanager.domain.model.DetectionStatus
import com.belnelor.moneymanager.domain.model.PaymentChannel
import com.belnelor.moneymanager.domain.model.TransactionType
import com.belnelor.moneymanager.ui.i18n.LanguageManager
import com.belnelor.moneymanager.ui.viewmodel.MainViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CardsAndTransactionsTest {
    /**
     * A fresh MainActivity is launched for each test, and it also owns the view model that vm
     * returns.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Blocks until seeding has written its income sources, so ids such as default_cash_acc and
     * default_cc_acc exist before any call uses them.
     */
    @Before fun seeded() = awaitSeed()
    /**
     * A getter rather than a stored value: each use asks the provider scoped to the current
     * activity, so it returns the same MainViewModel the screens observe.
     */
    private val vm get() = ViewModelProvider(rule.activity)[MainViewModel::class.java]

    /**
     * Polls for up to ten seconds. With gone = false it waits for at least one substring match,
     * and with gone = true it waits for none.
     */
    private fun waitText(text: String, gone: Boolean = false) = rule.waitUntil(10_000) {
        rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty() == gone
    }
    private fun t(key: String) = LanguageManager.str(key)
    /**
     * Clicks the first of several matching nodes, then waits for idle so the next lookup sees the
     * recomposed screen.
     */
    private fun tap(text: String) = rule.onAllNodesWithText(text).onFirst().performClick().also { rule.waitForIdle() }
    /** Scrolls the list until a node with [text] is composed (waiting for the database). */
    private fun show(text: String) = rule.waitUntil(5000) {
        // performScrollToNode throws while the target is not yet in the list, or when there is not
        // exactly one scrollable node; runCatching turns that into another try until the five
        // seconds run out.
        runCatching { rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text, substring = true)) }.isSuccess
    }
    /**
     * Ties an amount to its label by sibling relation, so the value in the same row is checked; it
     * asserts once instead of waiting.
     */
    private fun beside(label: String, amount: String) = rule.onAllNodes(hasText(amount) and hasAnySibling(hasText(label))).onFirst().assertExists()

    @Test fun accountsCardLinkOpensCardDashboard() {
        tap(t("accounts"))
        // show matches a substring, while the click needs the link's full label with the arrow.
        show("Open CC Dashboard")
        tap("Open CC Dashboard →")
        waitText("Selected Credit Card")
        rule.onNodeWithText("Pay Bill").assertExists()
    }

    @Test fun cardDashboardShowsUsageAndSwitchesCards() {
        // The card expense of 100000 paise (₹1,000.00) and the bill payment of 40000 paise give a
        // due of ₹600.00, and an available ₹49,400.00 that implies a ₹50,000 limit on the default
        // card.
        vm.addExpense(100000, "c1", "Shopping", "default_cc_acc", PaymentChannel.CARD, "AMAZON", null, null)
        vm.payCreditCardBill(40000, "default_bank_acc", "default_cc_acc", PaymentChannel.UPI, null)
        // A second card that has no activity, so after switching to it the available amount is its
        // whole limit (2000000 paise, ₹20,000.00) and the due is ₹0.00.
        vm.createAccount("Travel Card", AccountType.CREDIT_CARD, 0, "Axis", "9999", 2000000, 10, 1)
        show(t("credit_cards_overview"))
        tap(t("credit_cards_overview") + " →")
        waitText(t("cc_due"))
        beside(t("cc_due"), "₹600.00")
        beside(t("cc_available"), "₹49,400.00")
        beside(t("cc_till_date_exp"), "₹1,000.00")
        beside(t("cc_payments_received"), "₹400.00")
        show("Card Expenses (1)")
        rule.onNodeWithText("AMAZON").assertExists()
        // The tab header counts the one bill payment, which is listed as Credit Card Payment.
        tap("Payments Received (1)")
        rule.onNodeWithText("Credit Card Payment").assertExists()
        // The card picker sits above the lists, so the screen is scrolled back up before the
        // picker is opened.
        show("Selected Credit Card")
        tap("Selected Credit Card")
        tap("Travel Card")
        waitText("₹20,000.00")
        beside(t("cc_available"), "₹20,000.00")
        beside(t("cc_due"), "₹0.00")
    }

    @Test fun transactionsTabFiltersSearchesEditsAndDeletes() {
        vm.addExpense(10000, "c1", "Food", "default_cash_acc", PaymentChannel.CASH, "Cafe Mocha", null, null)
        vm.addExpense(20000, "c2", "Travel", "default_cash_acc", PaymentChannel.CASH, "Metro Card", null, null)
        vm.addIncome(500000, null, "Salary", null, null, "default_bank_acc", PaymentChannel.BANK_TRANSFER, "May salary", null)
        tap(t("transactions"))
        waitText("Cafe Mocha")
        // The income of 500000 paise shows as ₹5,000.00 under All and must disappear once the
        // Expenses filter applies.
        rule.onNodeWithText("₹5,000.00").assertExists()
        tap("Expenses")
        waitText("₹5,000.00", gone = true)
        rule.onNodeWithText("Metro Card").assertExists()
        tap("All")
        // The search box is the only editable node on the list, which onNode needs; the lowercase
        // query still has to match Cafe Mocha.
        rule.onNode(hasSetTextAction()).performTextInput("mocha")
        waitText("Metro Card", gone = true)
        rule.onNodeWithText("Cafe Mocha").assertExists()

        tap("Cafe Mocha")
        // The amount field is found by its label and its text action together; the entry is in
        // rupees, so 150 is saved as ₹150.00.
        rule.onNode(hasText(t("amount")) and hasSetTextAction()).performTextReplacement("150")
        tap(t("save_changes"))
        waitText("₹150.00")
        tap(t("home"))
        show(t("cash_and_savings"))
        // Cash starts at zero, so 150 + 200 rupees spent from it shows as -₹350.00, which proves
        // the edit reached the balance and not just the row.
        waitText("-₹350.00")
        tap(t("transactions"))
        tap("Metro Card")
        // The delete button is below the fold of the edit screen.
        rule.onNodeWithText(t("delete_transaction")).performScrollTo().performClick()
        waitText("Metro Card", gone = true)
    }

    @Test fun needsCategoryClassifiesADetectedRow() {
        runBlocking {
            // Inserted through the DAO as PENDING_CLASSIFICATION, the way a detected row arrives,
            // so it appears only under the Needs Category filter.
            AppDatabase.getDatabase(rule.activity).transactionDao().insertTransaction(TransactionEntity.fromDomain(FinancialTransaction(
                id = "sms1", type = TransactionType.EXPENSE, amountPaise = 34500, dateMillis = System.currentTimeMillis(),
                accountId = "default_bank_acc", merchantOrPayee = "Cafe Bloom", detectionStatus = DetectionStatus.PENDING_CLASSIFICATION
            )))
        }
        tap(t("transactions"))
        rule.onNodeWithText("Needs Category").performScrollTo().performClick()
        waitText("Cafe Bloom")
        tap("Cafe Bloom")
        tap(t("category"))
        tap("Food and Groceries")
        tap(t("save_changes"))
        // Once it is saved with a category, the row leaves the pending filter and turns up under
        // Expenses.
        waitText("Cafe Bloom", gone = true)
        tap("Expenses")
        waitText("Food and Groceries")
        rule.onNodeWithText("Cafe Bloom").assertExists()
    }

    @Test fun editRefusesAZeroAmount() {
        vm.addExpense(10000, "c1", "Food", "default_cash_acc", PaymentChannel.CASH, "Cafe Mocha", null, null)
        tap(t("transactions"))
        waitText("Cafe Mocha")
        tap("Cafe Mocha")
        rule.onNode(hasText(t("amount")) and hasSetTextAction()).performTextReplacement("0")
        tap(t("save_changes"))
        // The zero amount is refused with a toast, the edit screen stays open, and single() shows
        // that the stored row keeps 10000 paise and that no copy was added.
        assertEquals("Please enter a valid positive amount", ShadowToast.getTextOfLatestToast())
        rule.onNodeWithText(t("edit_transaction")).assertExists()
        assertEquals(10000L, runBlocking { AppDatabase.getDatabase(rule.activity).transactionDao().getAllTransactions() }.single().amountPaise)
    }
}
