/*
 * Room table row that holds a repeating transaction template: its type, a whole-paise amount, a
 * frequency and the next due time in epoch milliseconds, with optional category, second account,
 * payee and notes.
 */
package com.belnelor.moneymanager.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.belnelor.moneymanager.domain.model.PaymentChannel
import com.belnelor.moneymanager.domain.model.RecurringFrequency
import com.belnelor.moneymanager.domain.model.TransactionType

/**
 * Only accountId is required among the links, while paymentChannel defaults to CASH and isActive
 * to true when not given.
 */
@Entity(tableName = "recurring_transactions")
data class RecurringTransactionEntity(
    @PrimaryKey val id: String,
    val type: TransactionType,
    val amountPaise: Long,
    val frequency: RecurringFrequency,
    val nextExecutionDateMillis: Long,
    
    val categoryId: String? = null,
    val categoryName: String? = null,
    val accountId: String,
    val toAccountId: String? = null,
    val paymentChannel: PaymentChannel = PaymentChannel.CASH,
    val merchantOrPayee: String? = null,
    val notes: String? = null,
    
    val isActive: Boolean = true
)
