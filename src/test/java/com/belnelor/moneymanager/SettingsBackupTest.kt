/*
 * Drives MainActivity's Settings screen under Robolectric through backup and restore, CSV import,
 * the auto-detection switch, the setup guide and weekly auto-backup. Results are checked in the
 * Room database, the backups folder, toasts, package-manager component state and WorkManager. Each
 * test finds Compose nodes by visible text and keeps the order the screen needs: switch tab,
 * scroll to a node, click, then pump the main looper until the asynchronous effect shows.
 * File-picker results are delivered by hand through the activity's Robolectric shadow, so pick
 * must come right after the click that opened the picker.
 */
package com.belnelor.moneymanager

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.work.WorkManager
import com.belnelor.moneymanager.admin.AdminConfigManager
import com.belnelor.moneymanager.auth.AuthManager
import com.belnelor.moneymanager.autodetect.SmsTransactionReceiver
import com.belnelor.moneymanager.autodetect.TransactionNotificationListenerService
import com.belnelor.moneymanager.data.local.AppDatabase
import com.belnelor.moneymanager.domain.model.PaymentChannel
import com.belnelor.moneymanager.ui.viewmodel.MainViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SettingsBackupTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    @Before fun seeded() = awaitSeed()
    /**
     * app and backups are getters, read again on each use, so they follow the rule's current
     * activity; backups is the folder under filesDir where the tests expect backup files to
     * appear.
     */
    private val app get() = rule.activity.application
    private val backups get() = File(app.filesDir, "backups")

    /**
     * Takes the first node with the label, because the same text can appear more than once on
     * screen, then waits for composition to settle before the next lookup.
     */
    private fun tab(label: String) {
        rule.onAllNodesWithText(label).onFirst().performClick()
        rule.waitForIdle()
    }

    private fun click(text: String) {
        // Scrolls the container to the node first, since the target may lie outside the visible
        // part of the list; onNode needs exactly one scrollable node, so this helper only fits
        // while no second scrollable list is open.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text))
        rule.onNodeWithText(text).performClick()
    }

    /** Waits for [cond], running the main looper, where the screen's coroutines resume. */
    private fun until(cond: () -> Boolean) = rule.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); cond() }

    /**
     * Only the start of the latest toast is compared, so toasts with counts or details after the
     * prefix still match; earlier toasts are ignored.
     */
    private fun waitToast(prefix: String) = until { ShadowToast.getTextOfLatestToast()?.startsWith(prefix) == true }

    /** Answers the file picker that the last click opened with [file]. */
    private fun pick(file: File) {
        // Takes the activity-for-result request that the last click started; this must run after
        // that click and before any other activity is started.
        val request = shadowOf(rule.activity).nextStartedActivityForResult
        shadowOf(rule.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    /**
     * Reads all transactions straight from the database, blocking the test thread, and keeps those
     * in category Tea.
     */
    private fun teaRows() = runBlocking { AppDatabase.getDatabase(app).transactionDao().getAllTransactions() }.filter { it.categoryName == "Tea" }

    /**
     * Round trip: add one Tea expense, back it up with passphrase s3cret, delete the row, restore
     * with a wrong passphrase (failure toast, row stays gone), then restore with the right one
     * (success toast, row visible in Reports).
     */
    @Test fun backupRestoresDataAndRefusesWrongPassphrase() {
        // Goes through the activity-scoped MainViewModel, the same instance the screen uses, so
        // the insert follows the app's own path.
        ViewModelProvider(rule.activity)[MainViewModel::class.java]
            .addExpense(5000, "c9", "Tea", "default_cash_acc", PaymentChannel.CASH, "Chai", null, null)
        tab("Settings")
        // The insert completes asynchronously; the backup starts only once the row is stored, or
        // the archive could miss it.
        until { teaRows().isNotEmpty() }
        click("Create Backup")
        rule.onNodeWithText("Passphrase").performTextInput("s3cret")
        rule.onNodeWithText("Create & Share").performClick()
        // Waits for the file before deleting the row, so the archive still holds the row and only
        // the live database loses it.
        until { backups.listFiles()?.isNotEmpty() == true }
        // single() also asserts that exactly one Tea row exists at this point.
        runBlocking { AppDatabase.getDatabase(app).transactionDao().deleteById(teaRows().single().id) }

        click("Restore Backup")
        rule.onNodeWithText("Choose Backup File").performClick()
        pick(backups.listFiles()!!.single())
        rule.onNodeWithText("Passphrase").performTextInput("wrong")
        rule.onNodeWithText("Restore").performClick()
        waitToast("Restore failed")
        // A refused restore must leave the database as it was: the deleted row is still absent.
        assertEquals(0, teaRows().size)

        // performTextReplacement swaps out the wrong passphrase; performTextInput would append to
        // it.
        rule.onNodeWithText("Passphrase").performTextReplacement("s3cret")
        rule.onNodeWithText("Restore").performClick()
        waitToast("Backup restored")
        tab("Reports")
        // The scroll fails if no Tea node exists, so this line serves as the check that the
        // restored row reaches the UI.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Tea"))
    }

    @Test fun csvImportFromSettingsShowsInTransactions() {
        // One header line plus one expense row, so the toast below expects a count of 1.
        val file = File(app.cacheDir, "bank.csv").apply { writeText("Date,Type,Amount,Category,Payee\n2024-06-10,Expense,75.50,Books,Bookshop\n") }
        tab("Settings")
        click("Excel Import (CSV)")
        pick(file)
        waitToast("Imported 1 transactions")
        tab("Transactions")
        // Matched as a substring, because the payee may appear inside a longer row text.
        until { rule.onAllNodes(hasText("Bookshop", substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * With the SMS permissions, the notification permission and the enabled listener set up first,
     * the switch starts on: the first click disables the SMS receiver component and the second
     * enables it again.
     */
    @Test fun autoDetectionSwitchDrivesSmsReceiver() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.POST_NOTIFICATIONS)
        // enabled_notification_listeners is the secure setting where Android lists enabled
        // notification listeners by flattened component name.
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
            ComponentName(app, TransactionNotificationListenerService::class.java).flattenToString())
        val receiver = ComponentName(app, SmsTransactionReceiver::class.java)
        tab("Settings")
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Auto Bank SMS Detection"))
        // isToggleable assumes exactly one toggleable node is on screen at this point.
        rule.onNode(isToggleable()).performClick()
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.packageManager.getComponentEnabledSetting(receiver))
        rule.onNode(isToggleable()).performClick()
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.packageManager.getComponentEnabledSetting(receiver))
    }

    /**
     * The guide's SMS button requests permissions; the test grants exactly what was asked, enables
     * the listener, closes the guide and expects a line containing "Setup complete".
     */
    @Test fun grantingWhatTheGuideAsksShowsReady() {
        tab("Settings")
        click("Open Setup Guide")
        rule.onNodeWithText("Grant SMS Permission").performClick()
        // lastRequestedPermission holds the permissions from the last requestPermissions call;
        // granting them stands for the user accepting the system dialog.
        shadowOf(app).grantPermissions(*shadowOf(rule.activity).lastRequestedPermission.requestedPermissions)
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
            ComponentName(app, TransactionNotificationListenerService::class.java).flattenToString())
        rule.onNodeWithText("Done").performClick()
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Setup complete", substring = true))
    }

    /**
     * Toggles the cloud_backup entitlement for free users and sets a Premium Pro plan valid for
     * one day (86,400,000 ms = 24 h), then turns on weekly auto-backup.
     */
    @Test fun premiumUserEnablesWeeklyAutoBackup() {
        AdminConfigManager.toggleFeatureEntitlement("cloud_backup", forFree = true)
        AuthManager.setSubscriptionPlan("Premium Pro", true, System.currentTimeMillis() + 86_400_000L)
        tab("Settings")
        click("Setup Auto-Backup")
        rule.onNodeWithText("Google Email ID").performTextInput("asha@gmail.example")
        rule.onNodeWithText("Weekly").performClick()
        rule.onNodeWithText("Test Backup & Enable").performClick()
        until { rule.onAllNodesWithText("Auto-Backup is ON (WEEKLY)").fetchSemanticsNodes().isNotEmpty() }
        // The unique work name must match the name the backup scheduler enqueues under; single()
        // asserts one entry, and a state that is not finished means the work is still scheduled or
        // running.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("zm_periodic_google_drive_backup").get()
        assertFalse(work.single().state.isFinished)
        // The test backup is written encrypted: none of the archive's JSON shows in the file.
        assertFalse(backups.listFiles()!!.first().readText(Charsets.ISO_8859_1).contains("accounts"))
    }
}
