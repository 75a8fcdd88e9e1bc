/*
 * Keeps a list of discarded transactions in memory and mirrors it as a JSON array in
 * SharedPreferences. Every public call runs init first, which loads the stored array once.
 * markDiscarded appends and rewrites the whole array, isDiscarded reads only memory, and clearAll
 * empties both. References pass through cleanRef before being stored or compared. Lookups match
 * more loosely than inserts deduplicate.
 */
package com.belnelor.moneymanager.autodetect

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.abs

/**
 * Maintains a persisted list of all permanently discarded transactions.
 * Transactions can be checked against this list to see whether they were discarded before.
 *
 * Uses SharedPreferences for storage.
 */
object DiscardedTransactionManager {
    private const val TAG = "DiscardedTxMgr"
    private const val PREFS_NAME = "zm_discarded_transactions_prefs"
    private const val KEY_DISCARDED_JSON = "discarded_records_json"
    /**
     * saveToPrefs writes only the newest MAX_RECORDS entries, so older ones are gone after the
     * next reload.
     */
    private const val MAX_RECORDS = 2000

    data class DiscardedEntry(
        val ref: String? = null,
        val amountPaise: Long,
        val dateMillis: Long,
        val type: String
    )

    private var prefs: SharedPreferences? = null
    /**
     * Insertion order is age order, which takeLast in saveToPrefs relies on to keep the newest
     * entries.
     */
    private val memoryRecords = CopyOnWriteArrayList<DiscardedEntry>()
    private var isInitialized = false

    @Synchronized
    fun init(context: Context) {
        // Returns early once loaded, so the init call in every public method does not reread
        // storage.
        if (isInitialized && prefs != null) return
        prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        loadFromPrefs()
        isInitialized = true
    }

    private fun loadFromPrefs() {
        // Cleared first so a reload replaces the list instead of appending to it.
        memoryRecords.clear()
        val jsonStr = prefs?.getString(KEY_DISCARDED_JSON, null) ?: return
        // A corrupted entry stops loading; entries read before it are kept
        try {
            val array = JSONArray(jsonStr)
            for (i in 0 until array.length()) {
                val obj = array.getJSONObject(i)
                val ref = if (obj.has("ref") && !obj.isNull("ref")) obj.getString("ref") else null
                // Missing fields default to zero or empty. An entry with zero amount and no ref is
                // skipped below, because neither match path in isDiscarded could hit it.
                val amt = obj.optLong("amt", 0L)
                val date = obj.optLong("date", 0L)
                val type = obj.optString("type", "")
                // Allow if has amount > 0 OR has a non-blank reference ID
                if (amt > 0L || !ref.isNullOrBlank()) {
                    memoryRecords.add(DiscardedEntry(cleanRef(ref), amt, date, type))
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error parsing discarded records JSON", e)
        }
    }

    private fun saveToPrefs() {
        try {
            val array = JSONArray()
            // Keep only last MAX_RECORDS entries
            val listToSave = memoryRecords.takeLast(MAX_RECORDS)
            for (entry in listToSave) {
                val obj = JSONObject()
                // A missing ref key is read back as null by loadFromPrefs.
                if (!entry.ref.isNullOrBlank()) {
                    obj.put("ref", entry.ref)
                }
                obj.put("amt", entry.amountPaise)
                obj.put("date", entry.dateMillis)
                obj.put("type", entry.type)
                array.put(obj)
            }
            // apply writes in the background, but the in-memory list is already updated, so
            // lookups see the change at once.
            prefs?.edit()?.putString(KEY_DISCARDED_JSON, array.toString())?.apply()
        } catch (e: Exception) {
            Log.e(TAG, "Error saving discarded records JSON", e)
        }
    }

    private fun cleanRef(ref: String?): String? {
        if (ref.isNullOrBlank()) return null
        // For example, "UTR-12 34AB" becomes "utr1234ab", and a ref made only of symbols, such as
        // "--", becomes null.
        return ref.lowercase().replace(Regex("[^a-z0-9]"), "")
            .takeIf { it.isNotBlank() }
    }

    fun markDiscarded(
        context: Context,
        ref: String?,
        dateMillis: Long,
        amountPaise: Long,
        type: String
    ) {
        init(context)
        val cleanedRef = cleanRef(ref)
        val entry = DiscardedEntry(cleanedRef, amountPaise, dateMillis, type)

        // Deduplicate
        val exists = memoryRecords.any { existing ->
            when {
                cleanedRef != null && existing.ref == cleanedRef -> true
                // Without a ref match, the same amount and case-insensitive type within one hour
                // (3,600,000 ms) count as a duplicate. Entries at 10:00 and 10:59 merge, but 10:00
                // and 11:00 do not.
                existing.amountPaise == amountPaise &&
                    existing.type.equals(type, true) &&
                    abs(existing.dateMillis - dateMillis) < 3600_000L -> true
                else -> false
            }
        }

        if (!exists) {
            memoryRecords.add(entry)
            saveToPrefs()
            Log.i(TAG, "Marked transaction as permanently discarded: ref=$cleanedRef, amt=$amountPaise, date=$dateMillis, type=$type")
        }
    }

    fun isDiscarded(
        context: Context,
        ref: String?,
        dateMillis: Long,
        amountPaise: Long,
        type: String
    ): Boolean {
        init(context)
        val cleanedRef = cleanRef(ref)

        // 1. Exact or substring match on cleaned Ref ID
        if (!cleanedRef.isNullOrBlank() && cleanedRef.length >= 6) {
            // With a stored "abc123456", the query "123456" matches by substring. A query of
            // "12345" is too short and goes straight to the amount check.
            val refMatch = memoryRecords.any { existing ->
                val exRef = existing.ref
                if (exRef.isNullOrBlank()) return@any false
                exRef == cleanedRef || exRef.contains(cleanedRef) || cleanedRef.contains(exRef)
            }
            if (refMatch) {
                Log.d(TAG, "Match found in discarded list by ref: $cleanedRef")
                return true
            }
        }

        // 2. Fallback match on Amount and Date
        if (amountPaise > 0L) {
            // Reached whenever the ref path finds nothing, so a new ref with the same amount
            // within 48 hours (172,800,000 ms) still counts as discarded. A blank type on either
            // side matches any type.
            val amountDateMatch = memoryRecords.any { existing ->
                existing.amountPaise == amountPaise &&
                    (existing.type.isBlank() || type.isBlank() || existing.type.equals(type, true)) &&
                    abs(existing.dateMillis - dateMillis) <= 172_800_000L // Within 48 hours
            }
            if (amountDateMatch) {
                Log.d(TAG, "Match found in discarded list by amount $amountPaise within 48-hr window")
                return true
            }
        }

        return false
    }

    fun clearAll(context: Context) {
        init(context)
        // Memory is cleared before the removal is applied, so later lookups return false
        // immediately.
        memoryRecords.clear()
        prefs?.edit()?.remove(KEY_DISCARDED_JSON)?.apply()
    }
}
