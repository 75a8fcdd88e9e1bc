/*
 * Holds a duplicate verdict, the matched stored transaction and a reason.
 */
package com.belnelor.moneymanager.autodetect

import com.belnelor.moneymanager.data.local.entity.TransactionEntity

data class DuplicateCheckResult(
    val isDuplicate: Boolean,
    val matchedTransaction: TransactionEntity? = null,
    val reason: String? = ""
)
