/*
 * Tests the app's singleton services directly on a Robolectric application context, without
 * launching any screen. Admin actions are checked by reading back FirestoreSyncManager's flows.
 * Sign-in is checked by resetting AuthManager's state and re-running init. Backup and CSV round
 * trips go through in-memory Room databases. Auto backup is checked through WorkManager's unique
 * work, and payment calls through a gateway config that is never reached. Each test first calls
 * the init methods it relies on.
 */
package com.belnelor.moneymanager

import android.app.Activity
import android.app.Application
import android.net.Uri
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.belnelor.moneymanager.admin.AdminConfigManager
import com.belnelor.moneymanager.admin.PaymentGatewayConfig
import com.belnelor.moneymanager.auth.AuthManager
import com.belnelor.moneymanager.auth.UserAuthState
import com.belnelor.moneymanager.backup.BackupManager
import com.belnelor.moneymanager.backup.GoogleDriveAutoBackupManager
import com.belnelor.moneymanager.broadcast.BroadcastManager
import com.belnelor.moneymanager.data.local.AppDatabase
import com.belnelor.moneymanager.data.local.entity.AccountEntity
import com.belnelor.moneymanager.data.local.entity.TransactionEntity
import com.belnelor.moneymanager.domain.FinancialTransaction
import com.belnelor.moneymanager.domain.model.AccountType
import com.belnelor.moneymanager.domain.model.PaymentChannel
import com.belnelor.moneymanager.domain.model.TransactionType
import com.belnelor.moneymanager.export.ExcelManager
import com.belnelor.moneymanager.network.AuthResponse
import com.belnelor.moneymanager.payment.CashfreePaymentHelper
import com.belnelor.moneymanager.sync.CloudSubscriptionPlan
import com.belnelor.moneymanager.sync.FirestoreSyncManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServicesTest {
    /**
     * The Robolectric application, passed to every init call and database below.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val june10 = 1_717_999_200_000L // 2024-06-10 11:30 IST

    /**
     * Every database from this helper starts with one bank account, so transactions filed under
     * acc_hdfc have an account to resolve.
     */
    private fun memoryDb() = Room.inMemoryDatabaseBuilder(app, AppDatabase::class.java).build().also { db ->
        runBlocking { db.accountDao().insertAccount(AccountEntity("acc_hdfc", "HDFC Savings", AccountType.BANK)) }
    }

    @Test fun publishedBroadcastShowsUntilDismissedOrStopped() {
        AdminConfigManager.init(app)
        BroadcastManager.init(app)
        // Publishing must reach BroadcastManager immediately, since the value is read with no
        // waiting.
        AdminConfigManager.sendBroadcastNotification("Diwali Offer", "Half price today", null, null)
        val shown = BroadcastManager.activeBroadcast.value!!
        assertEquals("Diwali Offer", shown.title)
        // Dismissing by id clears the active broadcast.
        BroadcastManager.dismissBroadcast(shown.id)
        assertNull(BroadcastManager.activeBroadcast.value)

        AdminConfigManager.sendBroadcastNotification("Update ready", "Version 2 is out", "2.0", null, isUpdate = true)
        // Stopping the broadcast clears the active one and leaves the latest record marked
        // inactive.
        FirestoreSyncManager.stopBroadcast {}
        assertNull(BroadcastManager.activeBroadcast.value)
        assertFalse(FirestoreSyncManager.latestBroadcast.value!!.active)
    }

    @Test fun adminSavesReachCheckoutFlows() {
        AdminConfigManager.init(app)
        // Saved gateway settings must appear at once in the config flow that checkout reads.
        AdminConfigManager.updatePaymentConfig("app_live_42", "secret", "shop@ybl", isProduction = true, autoActivate = true)
        val config = FirestoreSyncManager.gatewayConfig.value
        assertEquals("app_live_42", config.cashfreeAppId)
        assertEquals("shop@ybl", config.merchantUpiVpa)
        assertTrue(config.isProduction)

        val plans = listOf(CloudSubscriptionPlan("monthly", "Gold Monthly", 149, 30, "Everything, monthly"))
        var saved = false
        // The callback must have run before the call returns, or saved stays false.
        AdminConfigManager.updateSubscriptionPlans(plans) { saved = true }
        assertTrue(saved)
        assertEquals(plans, FirestoreSyncManager.cloudPlans.value)
    }

    @Test fun featureTurnedOffForFreeUsersStaysOpenForPremium() {
        AdminConfigManager.init(app)
        // A feature is open to free users until it is toggled, and toggling affects only the free
        // tier.
        assertTrue(AdminConfigManager.isFeatureAllowed("excel_export", isPremium = false))
        AdminConfigManager.toggleFeatureEntitlement("excel_export", forFree = true)
        assertFalse(AdminConfigManager.isFeatureAllowed("excel_export", isPremium = false))
        assertTrue(AdminConfigManager.isFeatureAllowed("excel_export", isPremium = true))
    }

    private fun restartAuth() {
        // Resets the private state flow by reflection, as after a process restart, so init must
        // rebuild the session from what AuthManager stored.
        @Suppress("UNCHECKED_CAST")
        val state = AuthManager::class.java.getDeclaredField("_authState").apply { isAccessible = true }.get(AuthManager)
            as MutableStateFlow<UserAuthState>
        state.value = UserAuthState()
        AuthManager.init(app)
    }

    @Test fun sessionSurvivesRestartPlanExpiresAndLogoutClears() {
        AuthManager.init(app)
        AuthManager.onAuthSuccess(AuthResponse("local_token", user_id = "u1", email = "ravi@mail.example", role = "user"))
        // A 30-day pro plan for the same user id must flow into the local auth state.
        FirestoreSyncManager.updateUserPlanInCloud("u1", "Premium Pro Monthly", isPro = true, days = 30)
        restartAuth()
        AuthManager.authState.value.let {
            assertTrue(it.isLoggedIn)
            assertEquals("ravi@mail.example", it.email)
            assertTrue(it.isPremium)
        }

        // Negative days put the expiry in the past, so the state falls back to the free plan.
        FirestoreSyncManager.updateUserPlanInCloud("u1", "Premium Pro Monthly", isPro = true, days = -1)
        assertEquals("Free Starter", AuthManager.authState.value.planName)
        assertFalse(AuthManager.authState.value.isPremium)

        AuthManager.logout()
        // After logout nothing is stored, so a restart comes up signed out.
        restartAuth()
        assertFalse(AuthManager.authState.value.isLoggedIn)
    }

    @Test fun encryptedBackupRestoresIntoEmptyDatabaseAndRefusesWrongPassphrase() = runBlocking {
        val source = memoryDb()
        source.transactionDao().insertTransaction(
            TransactionEntity("t1", TransactionType.EXPENSE, 12_345, june10, accountId = "acc_hdfc", merchantOrPayee = "Tea Stall")
        )
        // The backup is written from the source database and sealed with this passphrase.
        val file = BackupManager.createEncryptedBackupFile(app, source, "correct horse")
        val target = Room.inMemoryDatabaseBuilder(app, AppDatabase::class.java).build()

        // A wrong passphrase must throw and leave the target database empty.
        assertThrows(Exception::class.java) { runBlocking { BackupManager.restoreFromEncryptedFile(file, "wrong", target) } }
        assertTrue(target.transactionDao().getAllTransactions().isEmpty())

        BackupManager.restoreFromEncryptedFile(file, "correct horse", target)
        // Both the account and the transaction come back.
        assertEquals("HDFC Savings", target.accountDao().getAccountById("acc_hdfc")?.name)
        assertEquals(listOf(12_345L to "Tea Stall"), target.transactionDao().getAllTransactions().map { it.amountPaise to it.merchantOrPayee })
    }

    @Test fun csvExportImportsBackWithSameAmountsAndCountsSkippedRows() = runBlocking {
        val txs = listOf(
            FinancialTransaction("t1", TransactionType.EXPENSE, 29, june10, accountId = "acc_hdfc"),
            FinancialTransaction("t2", TransactionType.INCOME, 1_234_50, june10, accountId = "acc_hdfc", paymentChannel = PaymentChannel.UPI)
        )
        val accounts = listOf(AccountEntity("acc_hdfc", "HDFC Savings", AccountType.BANK).toDomain())
        val file = ExcelManager.exportToExcelCsv(app, txs, accounts)
        // Appends a row with a non-numeric amount, which the importer must count as skipped rather
        // than fail on.
        file.appendText("t3,2024-06-11,09:00:00,Expense,not-a-number,,,HDFC Savings,,,,,,,No\n")

        val db = memoryDb()
        val result = ExcelManager.importFromCsv(app, Uri.fromFile(file), db)
        assertEquals(2, result.importedCount)
        assertEquals(1, result.skippedCount)
        assertNull(result.errorMessage)
        val imported = db.transactionDao().getAllTransactions().associateBy { it.id }
        assertEquals(29L, imported["t1"]?.amountPaise)
        assertEquals(1_234_50L, imported["t2"]?.amountPaise)
        assertEquals(TransactionType.INCOME to PaymentChannel.UPI, imported["t2"]?.let { it.type to it.paymentChannel })
        // The account name in the file maps back to its id in the target database.
        assertEquals("acc_hdfc", imported["t1"]?.accountId)
    }

    @Test fun autoBackupSwitchEnqueuesAndCancelsItsPeriodicWork() {
        // WorkManager is initialized here unless the application supplies its own configuration.
        if (app !is Configuration.Provider) WorkManager.initialize(app, Configuration.Builder().build())
        GoogleDriveAutoBackupManager.init(app)
        // Blocks on the future for the current infos of the unique periodic work.
        fun work() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("zm_periodic_google_drive_backup").get()

        // Enabling must schedule exactly one unfinished job under that unique name.
        GoogleDriveAutoBackupManager.setAutoBackupEnabled(app, true, "WEEKLY")
        assertTrue(GoogleDriveAutoBackupManager.state.value.enabled)
        assertFalse(work().single().state.isFinished)

        GoogleDriveAutoBackupManager.setAutoBackupEnabled(app, false)
        // Disabling must cancel that same job, not remove it or add a second one.
        assertEquals(WorkInfo.State.CANCELLED, work().single().state)
    }

    @Test fun paymentWithoutNetworkIsNotPaid() = runBlocking {
        val config = PaymentGatewayConfig(appId = "app_test", secretKey = "secret")
        // Verification must report unpaid when the gateway cannot be reached.
        assertFalse(CashfreePaymentHelper.verifyPaymentWithGateway("zm_order_1", config))
        // Starting a payment must also return false.
        assertFalse(
            CashfreePaymentHelper.startPayment(
                app, Activity(), "zm_order_2", 99, "ravi@mail.example", "9000000000",
                "Subscription - Premium Pro Monthly", paymentFormUrl = "", keepDbPending = true
            )
        )
        // Neither call may upgrade the user.
        assertFalse(AuthManager.authState.value.isPremium)
    }
}
