/*
 * What NotificationParserEngine found in one SMS or app notification. Every member is a val, so
 * the detectors can smart-cast the nullable fields after an isNullOrBlank check. A rejected
 * message has isValidTransaction false and the defaults elsewhere.
 */
package com.belnelor.moneymanager.autodetect

import com.belnelor.moneymanager.domain.model.PaymentChannel
import com.belnelor.moneymanager.domain.model.TransactionType

data class ParsedNotificationResult(
    val isValidTransaction: Boolean,
    val amountPaise: Long = 0L,
    val isCredit: Boolean = false,
    val suggestedTransactionType: TransactionType = TransactionType.EXPENSE,
    val paymentChannel: PaymentChannel = PaymentChannel.OTHER,
    val bankOrProvider: String? = null,
    val cardOrAccountLastDigits: String? = null,
    val merchantOrPayee: String? = null,
    val bankReferenceNumber: String? = null
)
