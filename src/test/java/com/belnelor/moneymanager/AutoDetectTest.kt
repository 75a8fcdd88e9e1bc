/*
 * Feeds bank messages to the detectors through their real entry points. SMS arrive as a broadcast
 * carrying a built PDU, and app notifications go through
 * TransactionNotificationListenerService.onNotificationPosted. Past SMS are read by SmsSyncHelper
 * from a ContentProvider registered under the sms authority. Each test then reads Room for
 * PENDING_CLASSIFICATION rows and checks their amount, account, payee and reference. setUp inserts
 * an account ending 4321, to which the messages that name those digits are expected to map.
 */
package com.belnelor.moneymanager

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.os.Process
import android.provider.Telephony
import android.service.notification.StatusBarNotification
import androidx.core.app.NotificationCompat
import androidx.test.core.app.ApplicationProvider
import com.android.internal.telephony.GsmAlphabet
import com.belnelor.moneymanager.autodetect.AutoDetectionManager
import com.belnelor.moneymanager.autodetect.DiscardedTransactionManager
import com.belnelor.moneymanager.autodetect.SmsSyncHelper
import com.belnelor.moneymanager.autodetect.SmsTransactionReceiver
import com.belnelor.moneymanager.autodetect.TransactionNotificationListenerService
import com.belnelor.moneymanager.data.local.AppDatabase
import com.belnelor.moneymanager.data.local.entity.AccountEntity
import com.belnelor.moneymanager.data.local.entity.TransactionEntity
import com.belnelor.moneymanager.domain.model.AccountType
import com.belnelor.moneymanager.domain.model.DetectionStatus
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The three detectors through their entry points, and the detection switch. */
@RunWith(RobolectricTestRunner::class)
class AutoDetectTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A getter, so each use asks AppDatabase.getDatabase for the instance.
     */
    private val db get() = AppDatabase.getDatabase(app)
    private val hdfc = AccountEntity(id = "hdfc_acc", name = "HDFC Savings", accountType = AccountType.BANK, bankOrProvider = "HDFC Bank", lastFourDigits = "4321")
    /**
     * A ₹1,250.50 debit naming the account ending 4321 and a 12-digit reference. It is reused to
     * show that repeats add no row.
     */
    private val debitSms = "Sent Rs.1,250.50 From HDFC Bank A/C x4321 To SWIGGY On 05/01/25 Ref 512345678901 Not You? Call 18002586161"

    @Before fun setUp() = runBlocking {
        // The permissions are granted on Robolectric's shadow of the application.
        shadowOf(app).grantPermissions(Manifest.permission.BROADCAST_SMS, Manifest.permission.READ_SMS)
        db.accountDao().insertAccount(hdfc)
    }

    /** A GSM SMS-DELIVER PDU from an alphanumeric sender, as the radio hands it to the system. */
    private fun pdu(from: String, body: String): ByteArray = ByteArrayOutputStream().apply {
        val address = GsmAlphabet.stringToGsm7BitPacked(from)
        write(byteArrayOf(0, 4, ((address.size - 1) * 2).toByte(), 0xD0.toByte()))
        write(address, 1, address.size - 1)
        write(byteArrayOf(0, 0, 0x52, 0x10, 0x50, 0x21, 0x43, 0x65, 0))
        // The body is packed into GSM 7-bit form with the same helper as the sender.
        write(GsmAlphabet.stringToGsm7BitPacked(body))
    }.toByteArray()

    private fun deliverSms(from: String, body: String) {
        // The PDU array goes under "pdus" with format "3gpp". Idling the main looper then runs the
        // receiver.
        app.sendBroadcast(Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("pdus", arrayOf<Any>(pdu(from, body))).putExtra("format", "3gpp"))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Reads every transaction and keeps only the pending ones.
     */
    private fun pending() = runBlocking { db.transactionDao().getAllTransactions().filter { it.detectionStatus == DetectionStatus.PENDING_CLASSIFICATION } }

    /** Waits for the detectors' background work to store [count] pending rows. */
    private fun awaitPending(count: Int): List<TransactionEntity> = runBlocking {
        // Polls every 20 ms for up to 10 s, and withTimeout throws if the count is never reached.
        // Because it waits for at least count rows, any extra rows are returned too.
        withTimeout(10_000) { while (pending().size < count) delay(20) }
        pending()
    }

    @Test fun bankSmsBecomesOnePendingTransactionAndOtpRecordsNothing() {
        // The OTP message mentions an amount but must record nothing; single() checks that only
        // the debit made a row.
        deliverSms("VM-HDFCBK", "OTP for txn of Rs 500.00 at AMAZON on HDFC Bank card XX4321 is 482913. Valid for 10 mins.")
        deliverSms("VM-HDFCBK", debitSms)
        val tx = awaitPending(1).single()
        // ₹1,250.50 is 125050 paise.
        assertEquals(125050L, tx.amountPaise)
        assertEquals("hdfc_acc", tx.accountId)
        assertEquals("SWIGGY", tx.merchantOrPayee)
        assertEquals("512345678901", tx.bankReferenceNumber)
        assertTrue(tx.isAutoDetected)
        // Waits until a notification has been posted, polling the shadow NotificationManager.
        runBlocking { withTimeout(10_000) { while (shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty()) delay(20) } }

        // The same payment again, as SMS and as the messaging app's notification: still one row.
        deliverSms("VM-HDFCBK", debitSms)
        // Passes the messaging app's package, with the sender as title and the same debit text as
        // body.
        postNotification("com.google.android.apps.messaging", "VM-HDFCBK", debitSms)
        // A later alert, waited for, shows the repeats above were handled before it.
        deliverSms("AX-ICICIT", "Acct XX9876 is credited with Rs 5000.00 on 01-Jan-25 from ACME CORP. IMPS Ref No 498765432109")
        val rows = awaitPending(2)
        // Only one row carries the debit's reference after both repeats.
        assertEquals(1, rows.count { it.bankReferenceNumber == "512345678901" })
        // An unknown bank with last digits gets its own account.
        val created = runBlocking { db.accountDao().getActiveAccounts() }.single { it.id == rows.single { r -> r.amountPaise == 500000L }.accountId }
        assertEquals("ICICI Bank (XX9876)", created.name)
    }

    private fun postNotification(pkg: String, title: String, text: String) {
        // setupService creates the listener; calling onNotificationPosted directly stands in for
        // the system posting.
        val service = Robolectric.setupService(TransactionNotificationListenerService::class.java)
        val notification = NotificationCompat.Builder(app, "x").setContentTitle(title).setContentText(text).build()
        service.onNotificationPosted(StatusBarNotification(pkg, pkg, 1, null, 0, 0, 0, notification, Process.myUserHandle(), System.currentTimeMillis()))
    }

    private fun smsReceivers() =
        app.packageManager.queryBroadcastReceivers(Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION), 0).map { it.activityInfo.name }

    @Test fun bankAppNotificationIsRecordedOnlyWhileDetectionIsOn() {
        // With detection off, a bank app's notification stores no row.
        AutoDetectionManager.setDetectionActive(app, false)
        postNotification("com.hdfcbank.android", "Debit alert", "Rs.640.00 debited from A/c XX4321 to zomato@hdfcbank UPI Ref 409876543210")
        assertEquals(0, pending().size)
        // The system no longer hands SMS_RECEIVED to the disabled receiver.
        assertEquals(emptyList<String>(), smsReceivers())

        // A restart: the listener's flag starts true again, and the app's start restores the choice.
        TransactionNotificationListenerService.isDetectionEnabled = true
        AutoDetectionManager.restoreDetectionState(app)
        // restoreDetectionState brings back the saved "off", replacing the true that was set
        // above.
        assertEquals(false, TransactionNotificationListenerService.isDetectionEnabled)

        AutoDetectionManager.setDetectionActive(app, true)
        // Turning detection on makes the SMS receiver resolvable again.
        assertEquals(listOf(SmsTransactionReceiver::class.java.name), smsReceivers())
        postNotification("com.hdfcbank.android", "Debit alert", "Rs.640.00 debited from A/c XX4321 to zomato@hdfcbank UPI Ref 409876543210")
        val tx = awaitPending(1).single()
        // ₹640.00 is 64000 paise, and the UPI handle is taken as the payee.
        assertEquals(64000L, tx.amountPaise)
        assertEquals("hdfc_acc", tx.accountId)
        assertEquals("zomato@hdfcbank", tx.merchantOrPayee)
    }

    /** The inbox as the SMS provider serves it: rows filtered by the caller's "date >= ?". */
    class Inbox : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?) =
            MatrixCursor(arrayOf(Telephony.Sms.ADDRESS, Telephony.Sms.BODY, Telephony.Sms.DATE)).apply {
                // args[0] is used as the lower bound on date, in milliseconds. The selection
                // string itself is not read.
                rows.filter { it.third >= args!![0].toLong() }.forEach { addRow(arrayOf(it.first, it.second, it.third)) }
            }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
        /**
         * Kept in the companion so the test can set rows before Robolectric creates the provider.
         */
        companion object { var rows = listOf<Triple<String, String, Long>>() }
    }

    @Test fun inboxSyncImportsBankMessagesInTheWindowAndSkipsDiscarded() {
        val day = 86_400_000L
        val now = System.currentTimeMillis()
        // Five inbox rows: a debit 2 days old, a credit 1 day old, an OTP, a discarded debit 3
        // days old, and a debit 40 days old.
        Inbox.rows = listOf(
            Triple("VM-HDFCBK", debitSms, now - 2 * day),
            Triple("AD-SBIINB", "Your A/c X5555 is credited by Rs.2,000.00 on 01Jan25 by NEFT from EMPLOYER LTD Ref N0011223344", now - day),
            Triple("VM-HDFCBK", "Your OTP for login is 123456", now - day),
            Triple("VM-HDFCBK", "Rs.99.00 debited from A/c XX4321 to movies@okicici UPI Ref 401234567899", now - 3 * day),
            Triple("VM-HDFCBK", "Rs.75.00 debited from A/c XX4321 to old@okicici UPI Ref 400000000001", now - 40 * day)
        )
        Robolectric.setupContentProvider(Inbox::class.java, "sms")
        // Marks the 3-day-old debit as discarded by its reference, its time, its amount of 9900
        // paise and its type.
        DiscardedTransactionManager.markDiscarded(app, "401234567899", now - 3 * day, 9900L, "EXPENSE")

        // Exactly two imports are expected: the debit and the credit. The OTP, the discarded debit
        // and the 40-day-old debit are all left out.
        assertEquals(2, runBlocking { SmsSyncHelper.syncRecentBankSms(app, 720, true) })
        val rows = pending().sortedBy { it.amountPaise }
        // Sorted by amount: 125050 from the debit, then 200000 (₹2,000) from the credit.
        assertEquals(listOf(125050L, 200000L), rows.map { it.amountPaise })
        assertEquals("hdfc_acc", rows[0].accountId)
        // No account matches the digits 5555, so one is created and named with the bank and
        // XX5555.
        assertEquals("SBI (XX5555)", runBlocking { db.accountDao().getAccountById(rows[1].accountId) }?.name)
    }
}
