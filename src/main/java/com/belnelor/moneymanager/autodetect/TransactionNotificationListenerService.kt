/*
 * Watches notifications posted on the device and turns payment alerts from messaging, bank and
 * wallet apps into pending transactions the user must categorise. Filtering and parsing run
 * synchronously in the callback, while the database work runs on a background coroutine, one
 * notification at a time under a shared mutex. That work skips alerts that were discarded before
 * or are duplicates, then resolves or creates an account and applies the first matching merchant
 * rule. It then stores the transaction and posts a prompt that opens the app on it. The channel
 * the prompt uses is created in onCreate, before any notification can be handled.
 */
package com.belnelor.moneymanager.autodetect

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.util.Log
import androidx.core.app.NotificationCompat
import com.belnelor.moneymanager.MainActivity
import com.belnelor.moneymanager.data.local.AppDatabase
import com.belnelor.moneymanager.data.local.entity.AccountEntity
import com.belnelor.moneymanager.data.local.entity.TransactionEntity
import com.belnelor.moneymanager.domain.FinancialEngine
import com.belnelor.moneymanager.domain.model.AccountType
import com.belnelor.moneymanager.domain.model.DetectionStatus
import com.belnelor.moneymanager.domain.model.PaymentChannel
import com.belnelor.moneymanager.domain.model.TransactionType
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

class TransactionNotificationListenerService : NotificationListenerService() {

    private val TAG = "BelneLorNotification"
    /**
     * The SupervisorJob keeps one failing launch from cancelling the scope, so later notifications
     * are still processed.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Each notification's whole check-then-insert sequence holds this lock. Without it, two alerts
     * for one payment (say an SMS and a bank-app alert) could both pass the duplicate check before
     * either is inserted.
     */
    private val notificationMutex = DuplicateDetector.detectionMutex
    /**
     * The same id is used to create the channel and to build each prompt, so the two must stay
     * equal.
     */
    private val CHANNEL_ID = "zm_auto_detected_transactions"

    companion object {
        /**
         * Read at the start of every callback; while it is false, all posted notifications are
         * ignored.
         */
        var isDetectionEnabled = true
        
        /**
         * Matched exactly against the lowercased package name; the substring tests below reject
         * further chat apps that are not listed.
         */
        val BLACKLISTED_PACKAGES = setOf(
            "com.whatsapp",
            "com.whatsapp.w4b",
            "org.telegram.messenger",
            "com.facebook.orca",
            "com.facebook.katana",
            "com.instagram.android",
            "com.google.android.talk",
            "com.snapchat.android",
            "com.twitter.android",
            "com.discord",
            "com.slack"
        )

        /**
         * Exact matches only; an unlisted package can still pass through the substring tests in
         * onNotificationPosted.
         */
        val ALLOWED_PACKAGES = setOf(
            "com.google.android.apps.messaging",
            "com.samsung.android.messaging",
            "com.android.mms",
            "com.android.messaging",
            "com.miui.sms",
            "com.oneplus.mms",
            "com.oppo.mms",
            "com.vivo.mms",
            "com.huawei.message",
            "com.google.android.apps.nbu.paisa.user",
            "com.phonepe.app",
            "net.one97.paytm",
            "com.sbi.lotusintouch",
            "com.hdfcbank.android",
            "com.csam.icici.bank.imobile",
            "com.axis.mobile",
            "com.pnb.pnbone",
            "com.kotak.mobile",
            "com.bankofbaroda.mconnect",
            "com.bankofbaroda.upi",
            "com.baroda.mconnect",
            "com.bob.mobilebanking",
            "com.cred.club",
            "in.org.npci.upiapp",
            "com.unionbank.ecommerce.mobile.android",
            "com.canarabank.mobility",
            "com.idfcfirstbank.optimus"
        )
    }

    override fun onCreate() {
        super.onCreate()
        // Runs once per service creation so the channel already exists when the first prompt is
        // posted.
        createNotificationChannel()
    }

    /**
     * The null and enabled checks come first, so a disabled or empty callback does no other work.
     */
    override fun onNotificationPosted(sbn: StatusBarNotification?) {
        if (!isDetectionEnabled) return
        if (sbn == null) return

        // Ignore ongoing and foreground-service notifications
        if (sbn.isOngoing || (sbn.notification.flags and (Notification.FLAG_FOREGROUND_SERVICE or Notification.FLAG_ONGOING_EVENT)) != 0) return

        // Lowercasing makes both the set lookups and the substring tests case-insensitive; a
        // notification without a package name is dropped.
        val packageName = sbn.packageName?.lowercase() ?: return

        // 1. Package Filtering
        // Blacklist high-volume chat apps
        if (packageName in BLACKLISTED_PACKAGES ||
            packageName.contains("whatsapp") ||
            packageName.contains("messenger") ||
            packageName.contains("telegram") ||
            packageName.contains("instagram") ||
            packageName.contains("facebook")) {
            // The blacklist is checked before the allowlist, so a package containing both
            // "telegram" and "upi" is still rejected.
            return
        }

        // Allowlist: check standard banks, wallets, and messaging apps
        val isAllowed = packageName in ALLOWED_PACKAGES ||
                        packageName.contains("mms") ||
                        packageName.contains("messaging") ||
                        packageName.contains("bank") ||
                        packageName.contains("baroda") ||
                        packageName.contains("bob") ||
                        packageName.contains("upi")

        // For example, "com.example.upiwallet" passes through the "upi" substring, while
        // "com.example.pay" matches nothing and is dropped here.
        if (!isAllowed) return

        // Title and text come from the standard title and text extras; a missing one becomes an
        // empty string, so the parser always gets non-null text.
        val extras = sbn.notification.extras ?: return
        val title = extras.getCharSequence("android.title")?.toString() ?: ""
        val text = extras.getCharSequence("android.text")?.toString() ?: ""
        
        // The post time is used as the transaction date and as the time key for discard and
        // duplicate matching; no date is taken from the message text.
        val timestampMillis = sbn.postTime

        // 2. Parse the notification content
        val detection = NotificationParserEngine.parse(
            packageName,
            title,
            text,
            timestampMillis
        )

        // Only detections the parser marks valid reach the background coroutine.
        if (!detection.isValidTransaction) return

        // 3. Process & Save the detected transaction locally!
        scope.launch {
            notificationMutex.withLock {
                try {
                    // Matching uses the reference number, post time, amount and type name, so an
                    // alert the user already dismissed is not stored again.
                    val discarded = DiscardedTransactionManager.isDiscarded(
                        applicationContext,
                        detection.bankReferenceNumber,
                        timestampMillis,
                        detection.amountPaise,
                        detection.suggestedTransactionType.name
                    )
                    if (discarded) {
                        Log.i(TAG, "Skipping previously discarded alert: ${detection.bankReferenceNumber} / ${detection.amountPaise}")
                        // Leaving the locked block releases the mutex; nothing is stored or shown.
                        return@withLock
                    }

                    val db = AppDatabase.getDatabase(applicationContext)
                    val txDao = db.transactionDao()
                    val accountDao = db.accountDao()
                    val ruleDao = db.merchantRuleDao()

                    // Unlike the allowlist, this test also looks for "sms", so a package such as
                    // "com.miui.sms" counts as SMS. The result affects both the duplicate check
                    // and the note text.
                    val isSmsNotification = packageName.contains("messaging") || 
                                            packageName.contains("mms") || 
                                            packageName.contains("sms")

                    // The check runs against already-stored transactions, before any insert for
                    // this alert.
                    val dupCheck = DuplicateDetector.checkDuplicate(txDao, detection, timestampMillis, isSmsNotification)
                    if (dupCheck.isDuplicate) {
                        Log.i(TAG, "Skipping duplicate transaction: ${dupCheck.reason}")
                        return@withLock
                    }

                    // 1. Resolve account using smart matching
                    val isCard = detection.suggestedTransactionType == TransactionType.CREDIT_CARD_PURCHASE ||
                                 detection.paymentChannel == PaymentChannel.CARD
                    // Only active accounts are candidates for matching.
                    val activeAccounts = accountDao.getActiveAccounts()
                    // Declared var because it is replaced by a newly created account when no match
                    // is found.
                    var resolvedAccount = AccountMatcher.findBestAccount(
                        activeAccounts = activeAccounts,
                        lastFourDigits = detection.cardOrAccountLastDigits,
                        bankOrProvider = detection.bankOrProvider,
                        rawText = "$title $text",
                        isCreditCard = isCard
                    )

                    // If no matching account found, create one for the detected bank
                    if (resolvedAccount == null && !detection.bankOrProvider.isNullOrBlank()) {
                        // A new account is created only when a bank or provider name was detected.
                        // Bank "X" with digits "1234" yields the name "X (XX1234)", and a card
                        // transaction gets type CREDIT_CARD.
                        val accountId = UUID.randomUUID().toString()
                        resolvedAccount = AccountEntity(
                            id = accountId,
                            name = if (!detection.cardOrAccountLastDigits.isNullOrBlank()) {
                                "${detection.bankOrProvider} (XX${detection.cardOrAccountLastDigits})"
                            } else {
                                detection.bankOrProvider
                            },
                            accountType = if (isCard) AccountType.CREDIT_CARD else AccountType.BANK,
                            bankOrProvider = detection.bankOrProvider,
                            lastFourDigits = detection.cardOrAccountLastDigits
                        )
                        // The value was assigned just above, so it is non-null here. The account
                        // is inserted before the transaction, so the id the transaction references
                        // already exists.
                        accountDao.insertAccount(resolvedAccount)
                    }

                    // With no match and no bank name, the transaction gets the literal account id
                    // "unassigned_acc".
                    val finalAccountId = resolvedAccount?.id ?: "unassigned_acc"

                    // 2. Look up category via learned merchant rules
                    val rules = ruleDao.getAllRules()
                    // Both values stay null when there is no payee or no rule matches, leaving the
                    // category for the user to choose.
                    var assignedCategoryId: String? = null
                    var assignedCategoryName: String? = null

                    val payee = detection.merchantOrPayee
                    if (!payee.isNullOrBlank()) {
                        val payeeLower = payee.lowercase()
                        // The first rule, in the order getAllRules returns them, whose pattern
                        // occurs in the lowercased payee wins. Payee "City Cafe 22" becomes "city
                        // cafe 22" and matches pattern "cafe". Patterns are compared as stored, so
                        // an uppercase pattern never matches.
                        val matchedRule = rules.find { payeeLower.contains(it.merchantPattern) }
                        if (matchedRule != null) {
                            assignedCategoryId = matchedRule.categoryId
                            assignedCategoryName = matchedRule.categoryName
                        }
                    }

                    // 3. Construct the new Pending Transaction
                    val tx = TransactionEntity(
                        id = UUID.randomUUID().toString(),
                        type = detection.suggestedTransactionType,
                        amountPaise = detection.amountPaise,
                        dateMillis = timestampMillis,
                        merchantOrPayee = ContactHelper.formatPayeeWithDiyaLiya(
                            applicationContext, 
                            detection.merchantOrPayee, 
                            !detection.isCredit
                        ),
                        notes = if (isSmsNotification) "Detected from SMS ($title)" else "Detected from ${detection.bankOrProvider ?: packageName} (Requires Confirmation)",
                        paymentChannel = detection.paymentChannel,
                        accountId = finalAccountId,
                        categoryId = assignedCategoryId,
                        categoryName = assignedCategoryName,
                        sourceAppPackage = packageName,
                        detectionStatus = DetectionStatus.PENDING_CLASSIFICATION,
                        isAutoDetected = true,
                        bankReferenceNumber = detection.bankReferenceNumber
                    )

                    // The insert happens before the prompt, so the transaction exists when the
                    // user taps it.
                    txDao.insertTransaction(tx)

                    // 4. Show an actionable notification prompt
                    showCategorySelectionPrompt(tx)
                } catch (e: Exception) {
                    // Any failure in the block is only logged. Steps that already completed, such
                    // as a created account, are not rolled back, and withLock still releases the
                    // mutex.
                    Log.e(TAG, "Error processing detected transaction", e)
                }
            }
        }
    }

    private fun showCategorySelectionPrompt(tx: TransactionEntity) {
        val intent = Intent(this, MainActivity::class.java).apply {
            // NEW_TASK is needed to start an activity from a service context; CLEAR_TASK replaces
            // any existing task of the app.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            // The id and the navigation target are read by MainActivity to open the
            // pending-classification screen for this transaction.
            putExtra("EXTRA_TRANSACTION_ID", tx.id)
            putExtra("EXTRA_NAVIGATE_TO", "pending_classification")
        }

        // The request code comes from the transaction id so each prompt gets its own
        // PendingIntent; a shared code with FLAG_UPDATE_CURRENT would rewrite another prompt's
        // extras. FLAG_IMMUTABLE stops the intent from being altered after it is handed out.
        val pendingIntent = PendingIntent.getActivity(
            this,
            tx.id.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Amounts are stored in paise and converted to a rupee string only for display.
        val formattedAmt = FinancialEngine.formatRupees(tx.amountPaise)
        // Falls back to "Merchant" when no payee was detected.
        val payeeName = tx.merchantOrPayee ?: "Merchant"

        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_more) // Generic system notification icon
            .setContentTitle("New Transaction Detected: $formattedAmt")
            .setContentText("$payeeName — Tap to select a category")
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The same hash serves as notification id, so different transactions show separate
        // prompts.
        notificationManager.notify(tx.id.hashCode(), builder.build())
    }

    private fun createNotificationChannel() {
        val name = "Auto-Detected Transactions"
        val descriptionText = "Prompts for newly detected UPI and Bank transactions"
        // High importance matches the PRIORITY_HIGH set on each prompt, letting it appear
        // prominently on newer and older Android versions alike.
        val importance = NotificationManager.IMPORTANCE_HIGH
        val channel = NotificationChannel(CHANNEL_ID, name, importance).apply {
            description = descriptionText
        }
        val notificationManager: NotificationManager =
            getSystemService(NotificationManager::class.java)!!
        notificationManager.createNotificationChannel(channel)
    }
}
