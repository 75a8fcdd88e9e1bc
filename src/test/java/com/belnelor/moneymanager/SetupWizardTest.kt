/*
 * Covers MainActivity's first-run setup wizard: it shows once on a fresh start, grants permissions
 * and reads the SMS inbox, adds an account, category and income source that reach the app, and can
 * be reopened from Settings up to the plan checkout. Unlike the other tests it pairs an empty
 * compose rule with ActivityScenario. This lets a test clear the onboarding prefs before the
 * activity exists, and close and relaunch it to see what persists. setupState reads the guest's
 * (null user) seen and completed flags, and Inbox answers the sms content provider with one
 * message.
 */
package com.belnelor.moneymanager

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.belnelor.moneymanager.auth.AuthManager
import com.belnelor.moneymanager.autodetect.TransactionNotificationListenerService
import com.belnelor.moneymanager.network.AuthResponse
import com.belnelor.moneymanager.onboarding.OnboardingSetupManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SetupWizardTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var scenario: ActivityScenario<MainActivity>

    /**
     * The empty compose rule works against whichever activity is shown, so start must run before
     * any node lookup.
     */
    private fun start() { scenario = ActivityScenario.launch(MainActivity::class.java) }

    /** Starts as a fresh install does: the test plugin's seen flag for the guest is cleared first. */
    private fun firstStart() {
        OnboardingSetupManager.hasSeenSetupForUser(app, null)
        // commit writes synchronously, so the cleared flags hold before the activity launches; the
        // prefs name must match the file OnboardingSetupManager reads.
        app.getSharedPreferences("zm_onboarding_setup_prefs", 0).edit().clear().commit()
        start()
    }

    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    /** Presses a button of the wizard's step body, scrolled into view. */
    private fun press(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()
    /**
     * Takes the last scrollable node, the innermost list when more than one is shown.
     */
    private fun show(text: String) = rule.onAllNodes(hasScrollToNodeAction()).onLast().performScrollToNode(hasText(text))
    /**
     * Substring match, so the text may sit inside a longer label; it waits up to 5 s without
     * pumping the main looper.
     */
    private fun waitText(text: String) = rule.waitUntil(5000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Returns the pair (seen, completed) for the guest user.
     */
    private fun setupState() = OnboardingSetupManager.run { hasSeenSetupForUser(app, null) to isSetupCompletedForUser(app, null) }

    /**
     * Skip hides the wizard and marks setup seen but not completed; after closing and relaunching,
     * the main screen shows and the wizard does not return.
     */
    @Test fun firstStartShowsTheWizardOnceAndSkipClosesItForGood() {
        firstStart()
        rule.onNodeWithText("1. App Permissions").assertExists()
        // The step's body starts below the top bar, not under it.
        assertTrue(rule.onNodeWithText("Grant All Permissions").getBoundsInRoot().top >= rule.onNodeWithText("Skip").getBoundsInRoot().bottom)
        click("Skip")
        rule.onNodeWithText("1. App Permissions").assertDoesNotExist()
        // Expected (seen, completed) is (true, false): skipping is not finishing.
        assertEquals(true to false, setupState())
        scenario.close()
        // A relaunch in the same process reads the stored flags back.
        start()
        rule.onNodeWithText("Money Manager").assertExists()
        rule.onNodeWithText("1. App Permissions").assertDoesNotExist()
    }

    /**
     * With all permissions, the notification listener and the battery-optimisation exemption
     * granted beforehand, Grant All Permissions must show five Granted badges and no Allow SMS
     * button. The inbox sync must then find the single message from Inbox.
     */
    @Test fun grantingPermissionsTurnsTheBadgesGrantedAndSyncsTheInbox() {
        Robolectric.setupContentProvider(Inbox::class.java, "sms")
        firstStart()
        rule.onNodeWithText("Allow SMS").assertExists()
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS, Manifest.permission.POST_NOTIFICATIONS)
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", ComponentName(app, TransactionNotificationListenerService::class.java).flattenToString())
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        click("Grant All Permissions")
        rule.onAllNodesWithText("Granted").assertCountEquals(5)
        rule.onNodeWithText("Allow SMS").assertDoesNotExist()
        waitText("Detected Transactions (1)")
    }

    /**
     * Walks the wizard steps: Next to accounts, add one, Next to categories, add one, Next to
     * income sources, add one. Three more Nexts reach the step with Skip & Finish, which marks
     * setup seen and completed, and the saved account then shows on the Accounts tab.
     */
    @Test fun accountCategoryAndIncomeSourceAddedInTheWizardReachTheAppAndFinishCompletesSetup() {
        firstStart()
        click("Next")
        press("Add Bank Account")
        rule.onNodeWithText("Account Name").performTextInput("Canara Salary")
        click("Save")
        waitText("Canara Salary")
        click("Next")
        rule.onNodeWithText("New category name").performScrollTo().performTextInput("Pet Care")
        press("Add Category")
        waitText("• Pet Care")
        click("Next")
        rule.onNodeWithText("New income source").performScrollTo().performTextInput("Tutoring")
        press("Add Income Source")
        waitText("• Tutoring")
        // Three Nexts lead from the income-source step to the step that shows Skip & Finish.
        repeat(3) { click("Next") }
        click("Skip & Finish")
        assertEquals(true to true, setupState())
        rule.onAllNodesWithText("Accounts", substring = true).onFirst().performClick()
        show("Canara Salary")
    }

    /**
     * A signed-in user reopens the wizard from Settings at step 1; six Nexts reach the plan step,
     * whose activate button opens Subscription Checkout.
     */
    @Test fun settingsReopensTheWizardAndItsPlanStepOpensCheckout() {
        AuthManager.onAuthSuccess(AuthResponse("t", user_id = "u1", email = "asha@mail.example", role = "user"))
        start()
        rule.onAllNodesWithText("Settings").onFirst().performClick()
        show("Setup Guide")
        click("Setup Guide")
        rule.onNodeWithText("1. App Permissions").assertExists()
        repeat(6) { click("Next") }
        rule.onNodeWithText("Current Plan").assertExists()
        press("Activate Premium Pro Monthly")
        rule.onNodeWithText("Subscription Checkout").assertExists()
    }

    /** The SMS inbox: one bank alert. */
    class Inbox : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
            MatrixCursor(arrayOf("address", "body", "date")).apply {
                addRow(arrayOf("VM-HDFCBK", "Sent Rs.120.00 From HDFC Bank A/C x4321 To SWIGGY On 05/01/25 Ref 512345678900", System.currentTimeMillis()))
            }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    }
}
