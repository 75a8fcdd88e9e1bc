/*
 * Drives the add-transaction forms of the running app and checks the amounts they change on
 * screen. Each money test goes through moved. It reads the amounts beside some labels on one tab,
 * returns to the dashboard, and fills a form with open, type, pick and save. It then goes back to
 * the tab and waits for each amount to change before taking the difference in paise. Tests assert
 * only these differences, never absolute balances, so earlier tests' rows do not matter.
 */
package com.belnelor.moneymanager

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.belnelor.moneymanager.domain.FinancialEngine
import com.belnelor.moneymanager.ui.i18n.LanguageManager.str
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import android.os.Looper.getMainLooper
import java.time.Duration
import kotlin.math.abs

/** The tests of this class share one database, so each checks how the amounts it touches move. */
@RunWith(RobolectricTestRunner::class)
class AddTransactionScreensTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    @Before fun seeded() = awaitSeed()

    /**
     * Matched as a label on the Accounts tab. The payment-mode menus show this name followed by
     * its type in brackets, as the pick calls below spell out.
     */
    private val bank = "Bank Account / UPI"
    /**
     * Matches a node whose whole text is a rupee amount with two decimals and an optional minus,
     * e.g. "-₹1,250.50". Because matches() needs the full string, a longer label that merely
     * contains an amount is not taken.
     */
    private val moneyText = SemanticsMatcher("an amount") { n ->
        n.config.getOrNull(SemanticsProperties.Text)?.any { Regex("-?₹[\\d,]+\\.\\d\\d").matches(it.text) } == true
    }

    /**
     * Polls for up to 5 s. After each idle it asks the scrollable container to scroll to a match.
     * performScrollToNode throws while no such node exists, and runCatching turns that into
     * another try.
     */
    private fun show(m: SemanticsMatcher) = rule.waitUntil(5000) {
        rule.waitForIdle()
        runCatching { rule.onNode(hasScrollToNodeAction()).performScrollToNode(m) }.isSuccess
    }

    /** The amount on [label]'s line: beside an account's name on the Accounts tab, in a row of the dashboard. */
    private fun amount(label: String): Long {
        show(hasText(label))
        // Reads the label's top edge in the unmerged tree; it is the reference for finding which
        // amount is on the same line.
        val top = rule.onNode(hasText(label), true).fetchSemanticsNode().boundsInRoot.top
        // Several amount nodes can sit beside the label, and the one whose top is closest to the
        // label's wins. For example, with the label at 400 and amounts at 398 and 460, the one at
        // 398 is used.
        val node = rule.onAllNodes(moneyText and hasAnySibling(hasText(label)), true).fetchSemanticsNodes()
            .minBy { abs(it.boundsInRoot.top - top) }
        // Turns the shown text back into paise, e.g. "₹250.50" into 25050, so deltas are compared
        // as whole numbers.
        return FinancialEngine.parseRupeesToPaise(node.config[SemanticsProperties.Text].first().text)
    }

    private fun tab(key: String) { rule.onNodeWithText(str(key)).performClick(); rule.waitForIdle() }
    private fun open(action: String) {
        // The action button may be off screen, so it is scrolled into view first. Requiring a
        // click action skips plain text with the same words.
        show(hasText(action) and hasClickAction())
        rule.onNode(hasText(action) and hasClickAction()).performClick()
        rule.waitForIdle()
    }
    private fun type(label: String, text: String) = rule.onNodeWithText(label).performTextInput(text)
    private fun pick(field: String, item: String) {
        rule.onNodeWithText(field).performClick()
        // The item is clicked only inside the popup, so the field's own text is never chosen by
        // mistake. The menu is scrolled first, since the item may be further down the list.
        rule.onNode(hasText(item) and hasAnyAncestor(isPopup())).performScrollTo().performClick()
    }
    private fun save(key: String) {
        // Scrolling is tried but allowed to fail, for a button that is not inside a scrollable
        // parent.
        rule.onNodeWithText(str(key)).apply { runCatching { performScrollTo() } }.performClick()
        rule.waitForIdle()
    }

    /** Runs [action] from the dashboard and returns how the amounts beside [labels] on [tab] moved. */
    private fun moved(tab: String, vararg labels: String, action: () -> Unit): List<Long> {
        tab(tab)
        val before = labels.map { amount(it) }
        tab("home")
        action()
        tab(tab)
        // Waits up to 5 s per label for its amount to differ from the starting value, because the
        // saved row reaches the screen asynchronously. A change of zero therefore times out
        // instead of returning 0.
        return labels.mapIndexed { i, l -> rule.waitUntil(5000) { amount(l) != before[i] }; amount(l) - before[i] }
    }

    @Test fun expenseOnCardRaisesOutstandingAndMonthExpense() {
        // Both dashboard rows should rise by 250.50, which is 25050 paise.
        val moves = moved("home", str("total_outstanding"), str("out_amount")) {
            open("Expense")
            type(str("amount"), "250.50")
            pick("Payment Mode", "Credit Card (Credit Card)")
            // A user takes a while to fill the form: the month's report then ends at the moment it
            // is next shown (its end is "now" when the flow restarts, 5 s after the last reader).
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(6))
            save("save_expense")
        }
        assertEquals(listOf(25050L, 25050L), moves)
    }

    @Test fun incomeToBankWithNewIncomeSource() {
        // Creates the income source in the dialog (Add, then Done) before choosing it in the form.
        // The bank balance should rise by ₹1000, which is 100000 paise.
        val moves = moved("accounts", bank) {
            open("Income")
            rule.onNodeWithContentDescription(str("new_income_source")).performClick()
            rule.onNodeWithText(str("new_income_source")).performTextInput("Tuition Fees")
            rule.onNodeWithText("Add").performClick()
            rule.onNodeWithText("Done").performClick()
            pick("Income Source", "Tuition Fees")
            type(str("amount"), "1000")
            pick("Payment Mode / House Account", "$bank (Regular Bank Account)")
            save("save_income")
        }
        assertEquals(listOf(100000L), moves)
    }

    @Test fun zeroAmountIsRefusedWithToast() {
        open("Income")
        type(str("amount"), "0")
        save("save_income")
        // The toast is read from Robolectric's record. The income form's title still existing
        // shows that the form stayed open.
        assertEquals("Please enter a valid positive amount", ShadowToast.getTextOfLatestToast())
        rule.onNodeWithText(str("add_income")).assertExists()
    }

    @Test fun deleteIncomeSource() {
        open("Income")
        rule.onNodeWithContentDescription(str("new_income_source")).performClick()
        // Only a scrollable inside the dialog is searched. Each source there has a delete button
        // described as the delete word plus the source's name.
        rule.onNode(hasScrollToNodeAction() and hasAnyAncestor(isDialog())).performScrollToNode(hasContentDescription("${str("delete")} Salary"))
        rule.onNodeWithContentDescription("${str("delete")} Salary").performClick()
        // A confirmation follows, and its button is the clickable node with the delete text.
        rule.onNode(hasText(str("delete")) and hasClickAction()).performClick()
        // assertDoesNotExist throws while the text is still present, so this polls until the
        // source is gone.
        rule.waitUntil(5000) { runCatching { rule.onNodeWithText("Salary").assertDoesNotExist() }.isSuccess }
    }

    @Test fun transferMovesBothBalances() {
        // Cash should drop by ₹100 and the bank account rise by the same amount: -10000 and +10000
        // paise.
        val moves = moved("accounts", "Cash (नकद)", bank) {
            open("Transfer")
            type(str("amount"), "100")
            pick("From Account", "Cash (नकद) (Cash)")
            pick("To Account", "$bank (Regular Bank Account)")
            rule.onNode(hasText(str("transfer")) and hasClickAction()).performClick()
        }
        assertEquals(listOf(-10000L, 10000L), moves)
    }

    @Test fun payCardBillFromBankLowersOutstanding() {
        // Paying ₹100 of the card bill from the bank lowers both the card's shown amount and the
        // bank balance by 10000 paise.
        val moves = moved("accounts", "Credit Card", bank) {
            open("Pay CC bill")
            pick("Paying Account", bank)
            type(str("amount"), "100")
            save("pay_bill")
        }
        assertEquals(listOf(-10000L, -10000L), moves)
    }
}
