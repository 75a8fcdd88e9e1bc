/*
 * Decides whether a parsed transaction event repeats one already recorded, using two in-memory
 * caches together with database lookups through TransactionDao. An event with a bank reference is
 * matched by its lowercased reference and type: first in memory, then by stored reference, then by
 * amount within a 25-minute window, where a row without a reference can take on the incoming one.
 * An event without a reference falls back to amount-and-time matching, then to an in-memory
 * signature of amount, type and card digits. The check also deletes pending rows that conflict
 * with the incoming event, so it changes stored data. Both caches are shared by all calls and
 * pruned to four hours on each one.
 */
package com.belnelor.moneymanager.autodetect

import com.belnelor.moneymanager.data.local.dao.TransactionDao
import com.belnelor.moneymanager.data.local.entity.TransactionEntity
import com.belnelor.moneymanager.domain.model.DetectionStatus
import com.belnelor.moneymanager.domain.model.TransactionType
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Mutex

/**
 * As a singleton, the caches keep their entries across calls until they are pruned or
 * clearSignatures runs.
 */
object DuplicateDetector {
    // 15 minutes / 900,000 ms
    private const val WINDOW_MILLIS = 900_000L

    /** Shared by the SMS receiver and the notification listener around check-then-insert. */
    val detectionMutex = Mutex()

    // Concurrent thread-safe in-memory maps. Entries older than 4 hours are pruned on each check.
    // Stores lowercased bank reference + type key -> CachedAt
    private val processedRefNumbers = ConcurrentHashMap<String, Long>()
    // Signature -> record of the captured event
    private val processedSignaturesWithoutRef = ConcurrentHashMap<String, SignatureRecord>()

    /**
     * eventTimestamp is compared with the incoming event time, while cachedAt only drives pruning.
     * transactionId is a fresh random UUID, not a stored row id.
     */
    data class SignatureRecord(val eventTimestamp: Long, val cachedAt: Long, val transactionId: String, var bankRef: String? = null)

    suspend fun checkDuplicate(
        transactionDao: TransactionDao,
        parsed: ParsedNotificationResult,
        timestampMillis: Long,
        isSmsSource: Boolean = false
    ): DuplicateCheckResult {
        // Wall-clock time, used only to age cache entries; event matching uses timestampMillis
        // instead.
        val now = System.currentTimeMillis()
        
        // 4 × 60 × 60 × 1000 = 14,400,000 ms.
        val cacheCutoff = now - (4 * 60 * 60 * 1000L) // 4 hours
        
        // Pruning on every call keeps both maps bounded to recent entries.
        processedRefNumbers.entries.removeIf { it.value < cacheCutoff }
        processedSignaturesWithoutRef.entries.removeIf { it.value.cachedAt < cacheCutoff }

        // Trimming makes " AB12 " and "AB12" match; a reference that is blank after trimming takes
        // the fallback path.
        val incomingRef = parsed.bankReferenceNumber?.trim()
        val txType = parsed.suggestedTransactionType
        // Temporal window tolerance (25 minutes)
        val dupeWindowMillis = 25 * 60 * 1000L

        // 1. Reference Number matching (extremely reliable)
        if (!incomingRef.isNullOrBlank()) {
            // For example, "AB12" with DEBIT gives "ab12_type_DEBIT". A credit with the same
            // reference gets a different key, so it is not treated as a repeat.
            val refKey = incomingRef.lowercase() + "_type_" + txType.name
            if (processedRefNumbers.containsKey(refKey)) {
                // Only the key is cached, so no existing transaction can be returned here.
                return DuplicateCheckResult(true, null, "Duplicate bank reference for $txType (seen in-memory): $incomingRef")
            }

            // Look in database for exact reference matching
            val existingByRef = transactionDao.getTransactionByBankReferenceAndType(incomingRef, txType)
            if (existingByRef != null) {
                // Caching the key lets a later repeat skip the database query.
                processedRefNumbers[refKey] = now
                return DuplicateCheckResult(true, existingByRef, "Duplicate bank reference with same type in database: $incomingRef")
            }
            
            // If there's an entry in DB with same amount and timestamp but NO reference number, enrich it!
            val minTime = timestampMillis - dupeWindowMillis
            // The window is 1,500,000 ms on each side: an event at T matches same-amount rows
            // dated from T−1,500,000 to T+1,500,000.
            val maxTime = timestampMillis + dupeWindowMillis
            val potentialDuplicates = transactionDao.findPotentialDuplicates(parsed.amountPaise, minTime, maxTime)
            for (tx in potentialDuplicates) {
                // If the event type matches
                if (tx.type == txType) {
                    // Only rows without a reference are enriched. A row with a different reference
                    // falls through, so two events of the same amount with different references
                    // stay distinct.
                    if (tx.bankReferenceNumber.isNullOrBlank()) {
                        // An SMS replaces a pending, non-authoritative entry instead of enriching it.
                        if (isSmsSource && !isAuthoritativeBankSms(tx) && tx.detectionStatus == DetectionStatus.PENDING_CLASSIFICATION) {
                            // After the delete the loop moves on; if nothing else matches, the
                            // call reports no duplicate.
                            transactionDao.deleteById(tx.id)
                            continue
                        }
                        // Enrich the transaction
                        val updatedTx = tx.copy(
                            merchantOrPayee = tx.merchantOrPayee ?: parsed.merchantOrPayee,
                            bankReferenceNumber = incomingRef
                        )
                        transactionDao.updateTransaction(updatedTx)
                        processedRefNumbers[refKey] = now
                        // The returned row is the one read before the update, so its reference is
                        // still blank.
                        return DuplicateCheckResult(true, tx, "Enriched existing transaction with bank reference $incomingRef")
                    }
                    if (tx.bankReferenceNumber.equals(incomingRef, ignoreCase = true)) {
                        processedRefNumbers[refKey] = now
                        return DuplicateCheckResult(true, tx, "Matched existing transaction with identical reference $incomingRef")
                    }
                } else {
                    // Type mismatch (e.g. DEBIT vs CREDIT conflict). 
                    // If the existing transaction is PENDING_CLASSIFICATION and NOT authoritative, delete it to resolve the conflict.
                    if (tx.detectionStatus == DetectionStatus.PENDING_CLASSIFICATION && !isAuthoritativeBankSms(tx)) {
                        // The opposite-type row is removed, but the loop keeps looking for a
                        // same-type match.
                        transactionDao.deleteById(tx.id)
                    }
                }
            }

            // Registering the key even on a miss makes a second arrival of the same reference hit
            // the in-memory check.
            processedRefNumbers[refKey] = now
            return DuplicateCheckResult(false, null, null)
        }

        // 2. No Reference Number (fallback matching)
        val minTime = timestampMillis - dupeWindowMillis
        val maxTime = timestampMillis + dupeWindowMillis
        val potentialDuplicates = transactionDao.findPotentialDuplicates(parsed.amountPaise, minTime, maxTime)

        for (tx in potentialDuplicates) {
            // The bound is inclusive, so a row exactly 25 minutes away still counts.
            if (Math.abs(tx.dateMillis - timestampMillis) <= dupeWindowMillis) {
                // If the event type matches (e.g. DEBIT vs DEBIT), it's a duplicate.
                if (tx.type == txType) {
                    // If we parsed via SMS and hit a pending, non-authoritative entry, the SMS replaces it.
                    if (isSmsSource && !isAuthoritativeBankSms(tx) && tx.detectionStatus == DetectionStatus.PENDING_CLASSIFICATION) {
                        transactionDao.deleteById(tx.id)
                        continue
                    }
                    // Integer division drops the paise, so 12,345 paise shows as ₹123.
                    return DuplicateCheckResult(true, tx, "Identical transaction within 25 minutes with amount ₹${parsed.amountPaise / 100}")
                } else {
                    // Type mismatch conflict.
                    if (isSmsSource) {
                        // If the caller is parsing SMS, they take precedence over pending classifications from Notifications.
                        // If the existing transaction is PENDING_CLASSIFICATION and NOT high-authoritative, delete it.
                        if (tx.detectionStatus == DetectionStatus.PENDING_CLASSIFICATION && !isAuthoritativeBankSms(tx)) {
                            transactionDao.deleteById(tx.id)
                        }
                    } else {
                        // If caller is a generic notification, don't add if an SMS-authoritative or pending classification already exists (even of the opposite type).
                        if (isAuthoritativeBankSms(tx) || tx.detectionStatus == DetectionStatus.PENDING_CLASSIFICATION) {
                            return DuplicateCheckResult(true, tx, "Authoritative or pending alert already exists for this event")
                        }
                    }
                }
            }
        }

        // Verify in-memory signatures
        val sigKey = "amt_${parsed.amountPaise}_type_${txType.name}_${parsed.cardOrAccountLastDigits ?: ""}"
        val existingSig = processedSignaturesWithoutRef[sigKey]
        // This bound is strict, unlike the inclusive database check, and it allows the new event
        // to be earlier or later than the cached one.
        if (existingSig != null && Math.abs(timestampMillis - existingSig.eventTimestamp) < dupeWindowMillis) {
            return DuplicateCheckResult(true, null, "Identical notification seen within 25 minutes in memory")
        }

        // Register this new notification signature in memory
        processedSignaturesWithoutRef[sigKey] = SignatureRecord(
            eventTimestamp = timestampMillis,
            cachedAt = now,
            transactionId = UUID.randomUUID().toString()
        )

        return DuplicateCheckResult(false, null, null)
    }

    /**
     * Identifies if an existing transaction was logged via an official bank SMS.
     * We detect this by checking if bankReferenceNumber is available, or if notes contain "SMS".
     */
    private fun isAuthoritativeBankSms(transaction: TransactionEntity): Boolean {
        // Any non-blank reference counts, as do notes containing "SMS" in any letter case.
        return !transaction.bankReferenceNumber.isNullOrBlank() || 
               transaction.notes?.contains("SMS", ignoreCase = true) == true
    }

    /**
     * Empties both caches only; stored transactions are untouched.
     */
    fun clearSignatures() {
        processedRefNumbers.clear()
        processedSignaturesWithoutRef.clear()
    }
}
