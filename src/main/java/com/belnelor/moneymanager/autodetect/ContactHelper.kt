/*
 * Payee names for detected transactions and the labels the lists show for them. A payee that is a
 * phone number, or a UPI handle made of one ("98xxxxxx10@ybl"), becomes the contact's name when
 * READ_CONTACTS is granted; without it, or with no such contact, the payee stays as parsed. The
 * stored payee is a plain name, so merchant rules learned from it match later alerts; the
 * direction (diya = paid, liya = received) is added for display by cleanTransactionDisplayLabel
 * from the transaction's type, which stays right when the user reclassifies it.
 */
package com.belnelor.moneymanager.autodetect

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.ContactsContract
import androidx.core.content.ContextCompat
import com.belnelor.moneymanager.domain.model.TransactionType

object ContactHelper {
    private val PHONE_NUMBER = Regex("^\\+?\\d[\\d\\s-]{8,}\\d$")
    private const val PAID_TO = "Paid to "
    private const val RECEIVED_FROM = "Received from "
    private const val PAID_GENERIC = "Paid (Debit)"
    private const val RECEIVED_GENERIC = "Received (Credit)"

    /**
     * Returns the name to store for a detected payee, or null when none was parsed. isDebit is the
     * direction of the alert; the label that shows it comes from cleanTransactionDisplayLabel.
     */
    fun formatPayeeWithDiyaLiya(context: Context, rawPayee: String?, isDebit: Boolean): String? {
        val payee = rawPayee?.trim()?.replace(Regex("\\s+"), " ")?.takeIf { it.isNotEmpty() } ?: return null
        val number = payee.substringBefore("@").takeIf { PHONE_NUMBER.matches(it) } ?: return payee
        return findContactName(context, number) ?: payee
    }

    /** The name and phone number of a picked contact row (PickPhoneContactContract's result). */
    fun getContactDetails(context: Context, uri: Uri): Pair<String?, String?> = try {
        context.contentResolver.query(uri, null, null, null, null)?.use { c ->
            if (!c.moveToFirst()) return@use Pair<String?, String?>(null, null)
            val nameIdx = c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)
            val numberIdx = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
            Pair(if (nameIdx >= 0) c.getString(nameIdx) else null, if (numberIdx >= 0) c.getString(numberIdx) else null)
        } ?: Pair(null, null)
    } catch (e: Exception) {
        Pair(null, null)
    }

    /**
     * "Paid to X" for money going out, "Received from X" for money coming in, "Paid (Debit)" or
     * "Received (Credit)" when no payee is known. A label stored with a direction (an imported
     * export) is stripped first, so the direction always follows the current type. Other types
     * show the payee alone, or null when there is none.
     */
    fun cleanTransactionDisplayLabel(merchantOrPayee: String?, type: TransactionType): String? {
        val name = merchantOrPayee?.trim()
            ?.takeIf { it != PAID_GENERIC && it != RECEIVED_GENERIC }
            ?.removePrefix(PAID_TO)?.removePrefix(RECEIVED_FROM)?.trim()
            ?.takeIf { it.isNotEmpty() }
        val isCredit = type == TransactionType.INCOME || type == TransactionType.REFUND || type == TransactionType.REVERSAL
        val isDebit = type == TransactionType.EXPENSE || type == TransactionType.CREDIT_CARD_PURCHASE
        return when {
            isDebit -> if (name != null) PAID_TO + name else PAID_GENERIC
            isCredit -> if (name != null) RECEIVED_FROM + name else RECEIVED_GENERIC
            else -> name
        }
    }

    private fun findContactName(context: Context, number: String): String? {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) return null
        return try {
            val uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number))
            context.contentResolver.query(uri, arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME), null, null, null)?.use { c ->
                if (c.moveToFirst()) c.getString(0)?.takeIf { it.isNotBlank() } else null
            }
        } catch (e: Exception) {
            null
        }
    }
}
