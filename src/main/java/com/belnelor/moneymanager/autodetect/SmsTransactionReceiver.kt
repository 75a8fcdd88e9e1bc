/*
 * Turns incoming bank SMS broadcasts into pending transactions and alerts the user with a
 * notification. onReceive joins the message parts, asks NotificationParserEngine whether the text
 * is a transaction, and only then moves work to a background coroutine. That coroutine runs under
 * a mutex in a fixed order: discard check, duplicate check, account match or creation,
 * merchant-rule categorisation, insert, then notification. The broadcast is held open with goAsync
 * until the coroutine's finally block releases it.
 */
package com.belnelor.moneymanager.autodetect

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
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

class SmsTransactionReceiver : BroadcastReceiver() {
    private val TAG = "BelneLorSmsReceiver"
    /**
     * SupervisorJob keeps one failed coroutine from cancelling later launches on this scope, and
     * IO suits the database work done inside it.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Serialises the check-then-insert sequence across every receiver instance and the
     * notification listener, so two alerts processed together cannot both pass the duplicate
     * check before either inserts.
     */
    private val receiverMutex = DuplicateDetector.detectionMutex

    private val CHANNEL_ID = "zm_auto_detected_transactions"

    override fun onReceive(context: Context, intent: Intent) {
        // Any other action delivered to this receiver is ignored without parsing.
        if (intent.action != Telephony.Sms.Intents.SMS_RECEIVED_ACTION) return

        try {
            val messages = Telephony.Sms.Intents.getMessagesFromIntent(intent)
            if (messages == null || messages.isEmpty()) return

            // A missing sender falls back to "Bank", which then flows into the notes, sourceApp
            // and possibly the notification title.
            val originatingAddress = messages[0].originatingAddress ?: "Bank"
            // The first part's timestamp is used as the transaction date and as a key for the
            // discard and duplicate checks.
            val timestamp = messages[0].timestampMillis

            // Combine multipart SMS bodies
            val fullBodyBuilder = StringBuilder()
            messages.forEach { fullBodyBuilder.append(it.messageBody) }
            val fullBody = fullBodyBuilder.toString()

            // Parse the SMS and filter out non-transactional messages
            val parsed = NotificationParserEngine.parseSms(originatingAddress, fullBody, timestamp)

            // Rejection happens before goAsync, so discarded messages never hold the broadcast
            // open.
            if (!parsed.isValidTransaction) {
                Log.d(TAG, "SMS discarded (non-transactional or promotional): $originatingAddress")
                return
            }

            // Once this is called, finish must run exactly once; the finally block below
            // guarantees that for every path, including the early return@launch exits.
            val pendingResult = goAsync()
            scope.launch {
                receiverMutex.withLock {
                    try {
                    // 1. Check if this bank reference has already been discarded locally
                    if (DiscardedTransactionManager.isDiscarded(
                            context.applicationContext,
                            parsed.bankReferenceNumber,
                            timestamp,
                            parsed.amountPaise,
                            parsed.suggestedTransactionType.name
                        )
                    ) {
                        Log.i(TAG, "Skipping previously discarded SMS alert: ${parsed.bankReferenceNumber} / ${parsed.amountPaise}")
                        // Returning from launch still passes through the finally block, so the
                        // pending result is released.
                        return@launch
                    }

                    val db = AppDatabase.getDatabase(context.applicationContext)
                    val txDao = db.transactionDao()
                    val accDao = db.accountDao()
                    val ruleDao = db.merchantRuleDao()

                    // 2. Check strict duplicate before inserting
                    val duplicateCheck = DuplicateDetector.checkDuplicate(txDao, parsed, timestamp, true)
                    if (duplicateCheck.isDuplicate) {
                        Log.i(TAG, "Skipping duplicate SMS transaction: ${duplicateCheck.reason}")
                        return@launch
                    }

                    // 3. Match or create account
                    val accounts = accDao.getActiveAccounts()
                    // An alert counts as a card alert if either the suggested type or the payment
                    // channel says so; this picks the matcher mode and the type of any new
                    // account.
                    val isCard = parsed.suggestedTransactionType == TransactionType.CREDIT_CARD_PURCHASE || parsed.paymentChannel == PaymentChannel.CARD
                    var matchedAccount = AccountMatcher.findBestAccount(
                        activeAccounts = accounts,
                        lastFourDigits = parsed.cardOrAccountLastDigits,
                        bankOrProvider = parsed.bankOrProvider,
                        rawText = "$originatingAddress $fullBody",
                        isCreditCard = isCard,
                        allowGenericFallback = false
                    )

                    // A new account is created only when the parser found a provider; for example
                    // provider "Bank" with digits "1234" yields the name "Bank (XX1234)", and
                    // without digits just "Bank".
                    if (matchedAccount == null && !parsed.bankOrProvider.isNullOrBlank()) {
                        val newAcc = AccountEntity(
                            id = UUID.randomUUID().toString(),
                            name = if (!parsed.cardOrAccountLastDigits.isNullOrBlank()) {
                                "${parsed.bankOrProvider} (XX${parsed.cardOrAccountLastDigits})"
                            } else {
                                parsed.bankOrProvider
                            },
                            accountType = if (isCard) AccountType.CREDIT_CARD else AccountType.BANK,
                            openingBalancePaise = 0,
                            bankOrProvider = parsed.bankOrProvider,
                            lastFourDigits = parsed.cardOrAccountLastDigits
                        )
                        accDao.insertAccount(newAcc)
                        matchedAccount = newAcc
                    }

                    // With no match and no provider, the transaction is stored under the fixed id
                    // "unassigned_acc".
                    val targetAccountId = matchedAccount?.id ?: "unassigned_acc"

                    // 4. Auto-categorize using merchant rules
                    var suggestedCatId: String? = null
                    var suggestedCatName: String? = null
                    if (!parsed.merchantOrPayee.isNullOrBlank()) {
                        val lowerPayee = parsed.merchantOrPayee.lowercase()
                        val rules = ruleDao.getAllRules()
                        // The payee is lowercased and the first rule, in the order the DAO returns
                        // them, whose pattern is a substring wins; payee "Corner Cafe" becomes
                        // "corner cafe" and matches a pattern "cafe".
                        val matchedRule = rules.find { lowerPayee.contains(it.merchantPattern) }
                        if (matchedRule != null) {
                            suggestedCatId = matchedRule.categoryId
                            suggestedCatName = matchedRule.categoryName
                        }
                    }

                    // 5. Save transaction
                    val formattedPayee = ContactHelper.formatPayeeWithDiyaLiya(context, parsed.merchantOrPayee, !parsed.isCredit)
                    val tx = TransactionEntity(
                        id = UUID.randomUUID().toString(),
                        type = parsed.suggestedTransactionType,
                        amountPaise = parsed.amountPaise,
                        dateMillis = timestamp,
                        categoryId = suggestedCatId,
                        categoryName = suggestedCatName,
                        paymentChannel = parsed.paymentChannel,
                        accountId = targetAccountId,
                        merchantOrPayee = formattedPayee,
                        notes = "Auto-detected from SMS ($originatingAddress)",
                        isAutoDetected = true,
                        detectionStatus = DetectionStatus.PENDING_CLASSIFICATION,
                        sourceAppPackage = originatingAddress,
                        bankReferenceNumber = parsed.bankReferenceNumber
                    )
                    txDao.insertTransaction(tx)

                    // 6. Show notification
                    showTransactionNotification(context, tx, parsed.bankOrProvider ?: originatingAddress, parsed.isCredit)
                    } catch (e: Exception) {
                        Log.e(TAG, "Error saving SMS transaction", e)
                    } finally {
                        pendingResult.finish()
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error in SMS BroadcastReceiver", e)
        }
    }

    private fun showTransactionNotification(context: Context, tx: TransactionEntity, bankOrProvider: String?, isCredit: Boolean) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Called on every notification; re-creating a channel with an existing id does not
        // duplicate it.
        createNotificationChannel(manager)

        val intent = Intent(context, MainActivity::class.java).apply {
            // Starts MainActivity in a fresh task, clearing any existing back stack.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            putExtra("EXTRA_TRANSACTION_ID", tx.id)
            putExtra("EXTRA_NAVIGATE_TO", "pending_classification")
        }
        val pendingIntent = PendingIntent.getActivity(
            context,
            tx.id.hashCode(),
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val amountStr = FinancialEngine.formatRupees(tx.amountPaise)
        val contentTitle = if (isCredit) {
            "🟢 $amountStr Credited • $bankOrProvider"
        } else {
            "🔴 $amountStr Debited • $bankOrProvider"
        }

        // Uses the formatted payee stored on the entity, with a generic label when it is null.
        val contentText = "${tx.merchantOrPayee ?: "Bank Transaction"} — Tap to confirm in Money Manager"

        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(com.belnelor.moneymanager.R.drawable.ic_belnelor_logo)
            .setContentTitle(contentTitle)
            .setContentText(contentText)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(NotificationCompat.DEFAULT_ALL)

        // The same hash serves as the notification id, so each transaction gets its own
        // notification rather than replacing the last.
        manager.notify(tx.id.hashCode(), builder.build())
    }

    private fun createNotificationChannel(manager: NotificationManager) {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Bank & UPI Transactions",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Real-time alerts for incoming bank debit and credit SMS"
            enableVibration(true)
        }
        manager.createNotificationChannel(channel)
    }
}
