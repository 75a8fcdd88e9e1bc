/*
 * Drives MainActivity's Accounts tab under Robolectric through the Compose test rule. Each test
 * opens the tab, then creates, edits or deletes accounts through its dialogs and checks what the
 * list shows. Because data reaches the screen asynchronously, checks go through show, which
 * scrolls and retries until a matching node is composed. A refusal is proved by absence only after
 * a later account appears. That order ensures the list has caught up before anything is checked as
 * missing.
 */
package com.belnelor.moneymanager

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.belnelor.moneymanager.domain.FinancialEngine.formatRupees
import com.belnelor.moneymanager.domain.model.PaymentChannel
import com.belnelor.moneymanager.ui.i18n.LanguageManager
import com.belnelor.moneymanager.ui.viewmodel.MainViewModel
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountsScreenTest {
    /**
     * The rule launches MainActivity for each test, so rule.activity gives the running activity
     * and the view model it uses.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    @Before fun seeded() = awaitSeed()

    /** Scrolls the accounts list until a node matching [m] is composed (waiting for the database). */
    private fun show(m: SemanticsMatcher) = rule.waitUntil(5000) {
        rule.waitForIdle()
        // performScrollToNode fails while no node matches yet. runCatching turns that failure into
        // false, so waitUntil keeps retrying until a match appears or 5000 ms pass, at which point
        // the test fails.
        runCatching { rule.onNode(hasScrollToNodeAction()).performScrollToNode(m) }.isSuccess
    }
    /**
     * This is the vertical position in root coordinates of the first node with text t, taken even
     * when it is clipped, so screen order can be compared.
     */
    private fun top(t: String) = rule.onAllNodesWithText(t).onFirst().getUnclippedBoundsInRoot().top
    /**
     * Scrolling to the field first lets typing reach fields placed lower in a scrolled dialog.
     */
    private fun type(label: String, text: String) = rule.onNodeWithText(label).performScrollTo().performTextInput(text)

    private fun openAccounts() {
        rule.onNodeWithText(LanguageManager.str("accounts")).performClick()
        rule.waitForIdle()
        // Waiting for a seeded account's name shows that the list has loaded from the database.
        show(hasText("Bank Account / UPI"))
    }

    /**
     * An empty provider or cardLimit skips that field. A non-empty cardLimit sets the type to
     * Credit Card before the limit is typed. The hasClickAction matcher picks the menu option over
     * other nodes with that text, such as the seeded account named Credit Card.
     */
    private fun create(name: String, provider: String = "", cardLimit: String = "") {
        rule.onNodeWithContentDescription(LanguageManager.str("create_account")).performClick()
        type("Account Name", name)
        if (provider.isNotEmpty()) type("Bank / Provider", provider)
        if (cardLimit.isNotEmpty()) {
            rule.onNodeWithText("Account Type").performClick()
            rule.onNode(hasText("Credit Card") and hasClickAction()).performScrollTo().performClick()
            type("Credit Limit", cardLimit)
        }
        rule.onNodeWithText("Save").performClick()
        rule.waitForIdle()
    }

    @Test fun seededAccountsUnderTheirSectionsWithBalances() {
        // The test adds 150000 paise of income to default_bank_acc and then expects
        // formatRupees(150000) somewhere in the list.
        ViewModelProvider(rule.activity)[MainViewModel::class.java]
            .addIncome(150000, null, "Salary", null, null, "default_bank_acc", PaymentChannel.BANK_TRANSFER, null, null)
        openAccounts()
        for ((header, name) in listOf("CASH & SAVINGS" to "Cash (नकद)", "BANK" to "Bank Account / UPI", "Credit Cards" to "Credit Card")) {
            show(hasText(name))
            // A header above its account means its top is smaller, since positions grow downward.
            assertTrue("$name under $header", top(header) < top(name))
        }
        show(hasText(formatRupees(150000)))
        show(hasText("Limit: ${formatRupees(5000000)}"))
    }

    @Test fun createBankAccountAndCreditCardButNotABlankName() {
        openAccounts()
        // The blank-named account is given provider Axis so its refusal can be checked as no text
        // containing Axis at the end. The typed limit of 75000 is expected to show as
        // formatRupees(7500000), a factor of 100.
        create("", provider = "Axis")
        create("HDFC Salary", provider = "HDFC")
        create("ICICI Card", cardLimit = "75000")
        show(hasText("HDFC Salary"))
        show(hasText("Limit: ${formatRupees(7500000)}"))
        rule.onNodeWithText("ICICI Card").assertExists()
        assertTrue(rule.onAllNodesWithText("Axis", substring = true).fetchSemanticsNodes().isEmpty())
    }

    // Tests of this class share one database: each changes only accounts it creates. "Later Account"
    // is saved after the step before it, so the list that shows it shows that step too.
    @Test fun editAccountNameButNotABlankOne() {
        openAccounts()
        create("Old Name")
        fun edit(name: String) {
            show(hasContentDescription("Edit Old Name"))
            rule.onNodeWithContentDescription("Edit Old Name").performClick()
            rule.onNodeWithText("Account Name").performTextClearance()
            if (name.isNotEmpty()) type("Account Name", name)
            rule.onNodeWithText(LanguageManager.str("save_changes")).performClick()
        }
        // Clearing the name and saving must leave Old Name in place, which the later edit depends
        // on, because it finds the account by Edit Old Name.
        edit("")
        create("Later Account")
        show(hasText("Later Account"))
        edit("New Name")
        show(hasText("New Name"))
        rule.onNodeWithText("Old Name").assertDoesNotExist()
    }

    @Test fun secondBankAccountOfTheSameBankIsRefused() {
        openAccounts()
        create("Axis Salary", provider = "Axis")
        show(hasText("Axis Salary"))
        // The second account with provider Axis must be refused; Later Account is created after it
        // so the list is known to be updated before Axis Savings is checked as absent.
        create("Axis Savings", provider = "Axis")
        create("Later Account")
        show(hasText("Later Account"))
        show(hasText("Axis Salary"))
        assertTrue(rule.onAllNodesWithText("Axis Savings").fetchSemanticsNodes().isEmpty())
    }

    @Test fun deleteAccountButKeepKarj() {
        openAccounts()
        create("Spare Wallet")
        create("Karj Udhar")
        // Both accounts get the same delete steps: the row's delete icon, then the dialog's delete
        // button.
        for (name in listOf("Spare Wallet", "Karj Udhar")) {
            show(hasContentDescription("Delete $name"))
            rule.onNodeWithContentDescription("Delete $name").performClick()
            rule.onNodeWithText(LanguageManager.str("delete")).performClick()
        }
        // Waiting for Spare Wallet to disappear shows that the deletions have reached the list, so
        // Karj Udhar is checked as still present after both attempts.
        rule.waitUntil(5000) { rule.onAllNodesWithText("Spare Wallet").fetchSemanticsNodes().isEmpty() }
        show(hasText("Karj Udhar"))
    }
}
