/*
 * Scans the device's SMS inbox for bank alerts and saves each new transaction as a pending
 * auto-detected entry. The start of the scan window comes from a timestamp kept in shared
 * preferences, and that timestamp is moved forward only after a scan finishes without an
 * exception. Each message goes through a fixed order of steps: parse, discarded-check,
 * duplicate-check, account matching or creation, category rule lookup, payee formatting, then
 * insert. The active account list is loaded once per run and grows as accounts are created, so
 * later messages in the same run can match them.
 */
package com.belnelor.moneymanager.autodetect

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.provider.Telephony
import android.util.Log
import androidx.core.content.ContextCompat
import com.belnelor.moneymanager.data.local.AppDatabase
import com.belnelor.moneymanager.data.local.entity.TransactionEntity
import com.belnelor.moneymanager.domain.model.DetectionStatus
import com.belnelor.moneymanager.domain.model.PaymentChannel
import com.belnelor.moneymanager.domain.model.TransactionType
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object SmsSyncHelper {
    private const val TAG = "SmsSyncHelper"
    private const val PREFS_NAME = "zm_sms_sync_prefs"
    private const val KEY_LAST_SYNC_TIME = "last_sync_timestamp"
    /**
     * Thirty days in milliseconds, 2,592,000,000. It is the default window and also the furthest
     * back any scan may start.
     */
    private const val MAX_LOOKBACK_30_DAYS = 30L * 24 * 60 * 60 * 1000

    fun getLastSyncTime(context: Context): Long {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Returns 0 when no sync has been stored yet, and the start-time logic treats 0 as never
        // synced.
        return prefs.getLong(KEY_LAST_SYNC_TIME, 0L)
    }

    fun setLastSyncTime(context: Context, timestamp: Long) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().putLong(KEY_LAST_SYNC_TIME, timestamp).apply()
    }

    /**
     * Returns how many transactions were inserted, or 0 without READ_SMS permission. The default
     * hoursBack of 720 equals the 30-day cap, so the incremental path runs only when the caller
     * asks for a shorter window and isManualFullSync is false.
     */
    suspend fun syncRecentBankSms(context: Context, hoursBack: Int = 30 * 24, isManualFullSync: Boolean = false): Int = withContext(Dispatchers.IO) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
            Log.w(TAG, "READ_SMS permission not granted; skipping SMS sync.")
            return@withContext 0
        }

        var newTransactionsCount = 0
        // Read once before the query. The same value sets the window and becomes the stored sync
        // time at the end.
        val now = System.currentTimeMillis()
        
        // Smart Stitch: Determine start time based on last sync
        val startTime = if (!isManualFullSync && hoursBack < (30 * 24)) {
            val lastSync = getLastSyncTime(context)
            if (lastSync > 0) {
                // Smart stitching buffer: subtract 7 days from the last sync time,
                // up to the absolute 30-day cap.
                val sevenDaysAgo = lastSync - (7L * 24 * 60 * 60 * 1000)
                val thirtyDaysAgo = now - MAX_LOOKBACK_30_DAYS
                // Example: a last sync 10 days ago gives 17 days ago, which is later than the
                // 30-day limit, so the scan starts 17 days back. A last sync 40 days ago gives 47
                // days ago, so the 30-day limit wins.
                kotlin.math.max(sevenDaysAgo, thirtyDaysAgo)
            } else {
                // With no stored sync, hoursBack alone sets the window. For example, 24 gives now
                // minus 86,400,000 ms.
                now - (hoursBack * 60 * 60 * 1000L)
            }
        } else {
            // Manual syncs and windows of 30 days or more always reach back the full 30 days.
            now - MAX_LOOKBACK_30_DAYS
        }

        try {
            val db = AppDatabase.getDatabase(context)
            val txDao = db.transactionDao()
            val accDao = db.accountDao()
            val ruleDao = db.merchantRuleDao()

            // Fetch current active accounts for auto-linking
            val activeAccountsList = accDao.getActiveAccounts().toMutableList()
            // Rules are loaded once, so rules added during the scan are not used until the next
            // run.
            val merchantRules = ruleDao.getAllRules()

            // Messages are read newest first, limited to those dated on or after startTime.
            val cursor: Cursor? = context.contentResolver.query(
                Telephony.Sms.Inbox.CONTENT_URI,
                arrayOf(Telephony.Sms.ADDRESS, Telephony.Sms.BODY, Telephony.Sms.DATE),
                "${Telephony.Sms.DATE} >= ?",
                arrayOf(startTime.toString()),
                "${Telephony.Sms.DATE} DESC"
            )

            if (cursor != null) {
                cursor.use { c ->
                    val addressIdx = c.getColumnIndex(Telephony.Sms.ADDRESS)
                    val bodyIdx = c.getColumnIndex(Telephony.Sms.BODY)
                    val dateIdx = c.getColumnIndex(Telephony.Sms.DATE)

                    while (c.moveToNext()) {
                        val address = if (addressIdx >= 0) c.getString(addressIdx) else null
                        val body = if (bodyIdx >= 0) c.getString(bodyIdx) else null
                        // If the date column is missing, the current time is used, so the message
                        // is still processed but with the scan time as its timestamp.
                        val timestamp = if (dateIdx >= 0) c.getLong(dateIdx) else System.currentTimeMillis()

                        // A missing body column yields null here, so such rows are skipped.
                        if (!body.isNullOrBlank()) {
                            val parsed = NotificationParserEngine.parseSms(address, body, timestamp)
                            // The discarded check runs before the duplicate check, so alerts the
                            // user rejected are never re-imported, even if no matching transaction
                            // exists.
                            if (parsed.isValidTransaction) {
                                // Check if already discarded by user!
                                if (DiscardedTransactionManager.isDiscarded(
                                        context,
                                        parsed.bankReferenceNumber,
                                        timestamp,
                                        parsed.amountPaise,
                                        parsed.suggestedTransactionType.name
                                    )
                                ) {
                                    Log.i(TAG, "Skipping previously discarded SMS alert: ${parsed.bankReferenceNumber} / ${parsed.amountPaise}")
                                    continue
                                }

                                // Only messages with no matching stored transaction go on to
                                // linking and insertion.
                                val dupResult = DuplicateDetector.checkDuplicate(txDao, parsed, timestamp, isSmsSource = true)
                                if (!dupResult.isDuplicate) {

                                // Smart Auto-Linking!
                                val isCardTransaction = parsed.suggestedTransactionType == TransactionType.CREDIT_CARD_PURCHASE ||
                                                         parsed.paymentChannel == PaymentChannel.CARD
                                val matchedAccount = AccountMatcher.findBestAccount(
                                    activeAccounts = activeAccountsList,
                                    lastFourDigits = parsed.cardOrAccountLastDigits,
                                    bankOrProvider = parsed.bankOrProvider,
                                    rawText = "$address $body",
                                    isCreditCard = isCardTransaction
                                )
                                // If no match found, see if we should auto-create/link a new account
                                var finalMatchedAccount = matchedAccount
                                // A new account is created only when a bank name was parsed.
                                // Without one, the transaction falls through to the unassigned id
                                // below.
                                if (finalMatchedAccount == null && !parsed.bankOrProvider.isNullOrBlank()) {
                                    // Automatically auto-create the missing account if bank name was extracted!
                                    val newAccId = UUID.randomUUID().toString()
                                    // For example, a bank name with digits 1234 gives a name like
                                    // "Bank (XX1234)". Without digits, the bank name is used
                                    // alone.
                                    val accDisplayName = if (parsed.cardOrAccountLastDigits.isNullOrBlank()) {
                                        parsed.bankOrProvider
                                    } else {
                                        "${parsed.bankOrProvider} (XX${parsed.cardOrAccountLastDigits})"
                                    }
                                    // Card purchases and card-channel payments create a credit
                                    // card account. Everything else creates a bank account.
                                    val accType = if (isCardTransaction) com.belnelor.moneymanager.domain.model.AccountType.CREDIT_CARD else com.belnelor.moneymanager.domain.model.AccountType.BANK
                                    
                                    // New accounts start with a zero balance.
                                    val newAcc = com.belnelor.moneymanager.data.local.entity.AccountEntity(
                                        id = newAccId,
                                        name = accDisplayName,
                                        accountType = accType,
                                        openingBalancePaise = 0L,
                                        bankOrProvider = parsed.bankOrProvider,
                                        lastFourDigits = parsed.cardOrAccountLastDigits
                                    )
                                    accDao.insertAccount(newAcc)
                                    // Adding the account to the in-memory list lets later messages
                                    // from the same card or account match it instead of creating a
                                    // second account.
                                    activeAccountsList.add(newAcc)
                                    finalMatchedAccount = newAcc
                                }

                                // Transactions that match no account and have no bank name get the
                                // fixed id "unassigned_acc".
                                val assignedAccountId = finalMatchedAccount?.id ?: "unassigned_acc"
                                
                                // Apply Auto-Categorization
                                var mappedCatId: String? = null
                                var mappedCatName: String? = null
                                if (!parsed.merchantOrPayee.isNullOrBlank()) {
                                    // Only the payee is lowercased, and each rule pattern is
                                    // compared exactly as stored.
                                    val payeeLower = parsed.merchantOrPayee.lowercase()
                                    // The first rule in list order whose pattern appears anywhere
                                    // in the payee wins. When several rules match, their order
                                    // decides the category.
                                    val matchedRule = merchantRules.firstOrNull { rule ->
                                        payeeLower.contains(rule.merchantPattern)
                                    }
                                    if (matchedRule != null) {
                                        mappedCatId = matchedRule.categoryId
                                        mappedCatName = matchedRule.categoryName
                                    }
                                }

                                // The debit or credit flag from the parser is passed so the payee
                                // text can be formatted by direction.
                                val resolvedPayeeName = ContactHelper.formatPayeeWithDiyaLiya(
                                    context = context,
                                    rawPayee = parsed.merchantOrPayee,
                                    isDebit = !parsed.isCredit
                                )

                                // Every inserted row is marked auto-detected and pending
                                // classification, with the sender and bank reference kept for
                                // later duplicate and discard checks.
                                val entity = TransactionEntity(
                                    id = UUID.randomUUID().toString(),
                                    type = parsed.suggestedTransactionType,
                                    amountPaise = parsed.amountPaise,
                                    dateMillis = timestamp,
                                    merchantOrPayee = resolvedPayeeName,
                                    notes = "Auto-synced from SMS (${address ?: "Bank"})",
                                    accountId = assignedAccountId,
                                    categoryId = mappedCatId,
                                    categoryName = mappedCatName,
                                    isAutoDetected = true,
                                    detectionStatus = DetectionStatus.PENDING_CLASSIFICATION,
                                    sourceAppPackage = address,
                                    bankReferenceNumber = parsed.bankReferenceNumber,
                                    paymentChannel = parsed.paymentChannel
                                )
                                txDao.insertTransaction(entity)
                                newTransactionsCount++
                                Log.i(TAG, "Successfully synced recent SMS transaction: ${parsed.amountPaise} ${parsed.suggestedTransactionType}")
                                }
                            }
                        }
                    }
                }
            }

            // Update last sync time to right now after successful scan
            setLastSyncTime(context, now)

        } catch (e: Exception) {
            // After an exception, the stored sync time is not updated, because that step comes
            // last in the try block. The next run therefore scans the same window again, while
            // rows already inserted stay in place.
            Log.e(TAG, "Error syncing recent SMS", e)
        }
        // The count covers inserts made before any exception, so a failed run can still report a
        // non-zero count.
        return@withContext newTransactionsCount
    }
}
