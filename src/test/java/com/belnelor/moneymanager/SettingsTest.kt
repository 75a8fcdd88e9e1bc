/*
 * Exercises MainActivity's Settings screen under Robolectric: profile name, theme, language,
 * currency, display density, categories, income sources, accounts, classifying pending
 * transactions, sign-out and the locked credit-card route. Tests act on Compose nodes by text or
 * content description. They verify results through ThemeManager, UiDensityManager and AuthManager,
 * or through the Room DAO reached by db. show scrolls the last scrollable node, which is the open
 * dialog's list when one is open, so it must be called after the dialog appears. waitText pumps
 * the main looper until a text appears or disappears, which covers UI updates that arrive only
 * after a database write.
 */
package com.belnelor.moneymanager

import android.os.Looper
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModelProvider
import com.belnelor.moneymanager.admin.AdminConfigManager
import com.belnelor.moneymanager.auth.AuthManager
import com.belnelor.moneymanager.data.local.AppDatabase
import com.belnelor.moneymanager.data.local.entity.TransactionEntity
import com.belnelor.moneymanager.domain.FinancialTransaction
import com.belnelor.moneymanager.domain.model.DetectionStatus
import com.belnelor.moneymanager.domain.model.TransactionType
import com.belnelor.moneymanager.network.AuthResponse
import com.belnelor.moneymanager.ui.theme.AppThemeMode
import com.belnelor.moneymanager.ui.theme.DisplayDensityMode
import com.belnelor.moneymanager.ui.theme.ThemeManager
import com.belnelor.moneymanager.ui.theme.UiDensityManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    @Before fun seeded() = awaitSeed()
    /**
     * A getter, so each use fetches the database for the rule's current activity.
     */
    private val db get() = AppDatabase.getDatabase(rule.activity)

    /**
     * Clicks the first match, since a label can occur more than once on screen.
     */
    private fun tab(label: String) {
        rule.onAllNodesWithText(label).onFirst().performClick()
        rule.waitForIdle()
    }

    /** Scrolls the settings list (or, with a dialog open, the dialog's list) to the text. */
    private fun show(text: String) = rule.onAllNodes(hasScrollToNodeAction()).onLast().performScrollToNode(hasText(text))

    /**
     * Polls for up to 10 s; with present = false it waits for the text to vanish, as after a
     * delete, where the list changes only once the update reaches the main looper.
     */
    private fun waitText(text: String, present: Boolean = true) =
        rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() == present }

    /**
     * Signs in through AuthManager with a fake token before the screen opens; the name saved in
     * the profile editor must then appear on Home, matched as a substring because it may sit
     * inside longer text.
     */
    @Test fun profileNameShowsOnDashboard() {
        AuthManager.onAuthSuccess(AuthResponse("tok", user_id = "u1", email = "asha@mail.example", role = "user"))
        tab("Settings")
        rule.onNodeWithContentDescription("Edit").performClick()
        rule.onNodeWithText("Name").performTextInput("Asha Rao")
        rule.onNodeWithText("Profile Save Karein").performClick()
        tab("Home")
        rule.onNode(hasText("Asha Rao", substring = true)).assertExists()
    }

    /**
     * Each click sets ThemeManager.themeMode at once, so the assertions need no wait.
     */
    @Test fun themeLightAndBack() {
        tab("Settings")
        rule.onNodeWithText("लाइट / Light").performClick()
        assertEquals(AppThemeMode.LIGHT, ThemeManager.themeMode.value)
        rule.onNodeWithText("नाइट / Dark").performClick()
        assertEquals(AppThemeMode.DARK, ThemeManager.themeMode.value)
    }

    @Test fun hindiChangesTabLabels() {
        tab("Settings")
        show("हिन्दी")
        // show brings the option into the list's view; performScrollTo then makes the node itself
        // fully visible before the click.
        rule.onNodeWithText("हिन्दी").performScrollTo().performClick()
        // Waiting for the translated Reports tab label shows that the language switch reached the
        // tab labels.
        waitText("रिपोर्ट्स")
    }

    /**
     * Opens the currency picker from the current INR row, filters with "usd", picks USD, then
     * expects Reports to format an amount as $0.00.
     */
    @Test fun currencySymbolFormatsAmounts() {
        tab("Settings")
        show("🇮🇳 INR (₹) · Indian Rupee")
        rule.onNodeWithText("🇮🇳 INR (₹) · Indian Rupee").performClick()
        rule.onNodeWithText("Search currency").performTextInput("usd")
        rule.onNodeWithText("🇺🇸 USD ($) · US Dollar").performClick()
        tab("Reports")
        waitText("$0.00")
    }

    @Test fun densitySwitches() {
        tab("Settings")
        show(DisplayDensityMode.COMPACT.title)
        rule.onNodeWithText(DisplayDensityMode.COMPACT.title).performClick()
        assertEquals(DisplayDensityMode.COMPACT, UiDensityManager.densityMode.value)
        // Text scales with the layout: one sp stays one dp times the system's font scale.
        val d = rule.onNodeWithText(DisplayDensityMode.COMPACT.title).fetchSemanticsNode().layoutInfo.density
        // 1.sp in px must equal 1.dp in px times fontScale; with fontScale 1.0 the two sides are
        // equal, and the 0.001 tolerance absorbs float rounding.
        assertEquals(with(d) { 1.dp.toPx() } * rule.activity.resources.configuration.fontScale, with(d) { 1.sp.toPx() }, 0.001f)
    }

    /**
     * Adds Snacks, sees it listed as "Snacks (EXPENSE)", finds it among the categories on the Add
     * Expense screen, leaves with Back, then deletes it from Settings and waits until its row is
     * gone.
     */
    @Test fun categoryOfferedOnAddExpenseThenDeleted() {
        tab("Settings")
        show("Category Add / Delete")
        rule.onNodeWithText("Category Add / Delete").performClick()
        rule.onNodeWithText("New Category Banayein").performTextInput("Snacks")
        rule.onNodeWithText("Add").performClick()
        show("Snacks (EXPENSE)")
        rule.onNodeWithText("Close").performClick()
        tab("Home")
        show("Expense")
        rule.onNodeWithText("Expense").performClick()
        rule.onNodeWithText("Category").performClick()
        rule.onNodeWithText("Snacks").performClick()
        rule.onNodeWithContentDescription("Back").performClick()
        tab("Settings")
        show("Category Add / Delete")
        rule.onNodeWithText("Category Add / Delete").performClick()
        show("Snacks (EXPENSE)")
        rule.onNodeWithContentDescription("Delete Snacks (EXPENSE)").performClick()
        // Several nodes may carry the text Delete while the confirmation is open; onLast takes the
        // last one composed, the confirmation's button.
        rule.onAllNodesWithText("Delete").onLast().performClick()
        waitText("Snacks (EXPENSE)", present = false)
    }

    /**
     * Same add-then-delete flow for an income source, then for a payment account.
     */
    @Test fun incomeSourceAndAccountAddedAndDeleted() {
        tab("Settings")
        show("Income Sources")
        rule.onNodeWithText("Income Sources").performClick()
        rule.onNodeWithText("New Income Source").performTextInput("Tuition")
        rule.onNodeWithText("Add").performClick()
        show("Tuition")
        rule.onNodeWithContentDescription("Delete Tuition").performClick()
        rule.onAllNodesWithText("Delete").onLast().performClick()
        waitText("Tuition", present = false)
        // Close dismisses the income dialog, so the next click finds the Payment Mode entry on the
        // settings list.
        rule.onNodeWithText("Close").performClick()

        rule.onNodeWithText("Payment Mode Add / Delete").performClick()
        rule.onNodeWithText("New Khata Add Karein").performClick()
        rule.onNodeWithText("Account Name").performTextInput("Petty Box")
        rule.onNodeWithText("Save").performClick()
        // The account row joins name and balance; a newly saved account shows ₹0.00.
        show("Petty Box · ₹0.00")
        rule.onNodeWithContentDescription("Delete Petty Box").performClick()
        rule.onAllNodesWithText("Delete").onLast().performClick()
        waitText("Petty Box · ₹0.00", present = false)
    }

    /**
     * Inserts a PENDING_CLASSIFICATION expense of 34500 paise, which Settings shows as ₹345.00
     * (34500 / 100). Classifying it as Food and Groceries must remove it from the pending list and
     * store it as CONFIRMED.
     */
    @Test fun classifyPendingTransaction() {
        runBlocking {
            db.transactionDao().insertTransaction(TransactionEntity.fromDomain(FinancialTransaction(
                id = "p1", type = TransactionType.EXPENSE, amountPaise = 34500, dateMillis = System.currentTimeMillis(),
                accountId = "default_bank_acc", merchantOrPayee = "Cafe", detectionStatus = DetectionStatus.PENDING_CLASSIFICATION
            )))
        }
        tab("Settings")
        show("₹345.00")
        rule.onNodeWithText("Classify").performClick()
        rule.onNodeWithText("Food and Groceries").performClick()
        rule.onNodeWithText("Confirm Karein").performClick()
        waitText("₹345.00", present = false)
        // getTransactionById returns null when no row exists; !! makes a lost row fail the test
        // here.
        val tx = runBlocking { db.transactionDao().getTransactionById("p1") }!!
        assertEquals(DetectionStatus.CONFIRMED, tx.detectionStatus)
    }

    /**
     * After sign-in the account line reads the e-mail plus the plan, Free Starter here; Sign Out
     * must bring back Sign In and leave AuthManager logged out.
     */
    @Test fun signOutClearsSignedInState() {
        AuthManager.onAuthSuccess(AuthResponse("tok", user_id = "u1", email = "asha@mail.example", role = "user"))
        tab("Settings")
        show("Sign Out")
        rule.onNodeWithText("asha@mail.example · Free Starter").assertExists()
        rule.onNodeWithText("Sign Out").performClick()
        waitText("Sign In")
        assertFalse(AuthManager.authState.value.isLoggedIn)
    }

    /**
     * Toggles the credit_cards entitlement for free users. Opening the CC dashboard then shows a
     * toast containing "locked" and moves to Settings. Tapping the Accounts / Banks tab afterwards
     * must show the link again, so the tab is not left stuck on Settings.
     */
    @Test fun lockedCreditCardsOpenSettingsAndTheTabReturnsToAccounts() {
        AdminConfigManager.toggleFeatureEntitlement("credit_cards", forFree = true)
        tab("Accounts / Banks")
        show("Open CC Dashboard →")
        rule.onNodeWithText("Open CC Dashboard →").performClick()
        assertTrue(ShadowToast.getTextOfLatestToast().contains("locked"))
        waitText("Account Holder Profile")
        tab("Accounts / Banks")
        show("Open CC Dashboard →")
    }
}
