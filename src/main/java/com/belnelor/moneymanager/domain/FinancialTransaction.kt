/*
 * Holds one money movement as an immutable record of its type, whole-number amount, date, accounts
 * and optional category, payee and detection details; as a data class it gets value equality and
 * copy(), so edits are made by copying.
 */
package com.belnelor.moneymanager.domain

import com.belnelor.moneymanager.domain.model.DetectionStatus
import com.belnelor.moneymanager.domain.model.PaymentChannel
import com.belnelor.moneymanager.domain.model.TransactionType

/**
 * Only id, type, amountPaise, dateMillis and accountId must be given; any record built without the
 * rest is cash, not auto-detected, MANUAL, with zero timestamps.
 */
data class FinancialTransaction(
    val id: String,
    val type: TransactionType,
    val amountPaise: Long,
    val dateMillis: Long,
    val categoryId: String? = null,
    val categoryName: String? = null,
    val incomeSourceId: String? = null,
    val incomeSourceName: String? = null,
    val paymentChannel: PaymentChannel = PaymentChannel.CASH,
    val accountId: String,
    val toAccountId: String? = null,
    val merchantOrPayee: String? = null,
    val notes: String? = null,
    val receiptPath: String? = null,
    val isAutoDetected: Boolean = false,
    val detectionStatus: DetectionStatus = DetectionStatus.MANUAL,
    val sourceAppPackage: String? = null,
    val bankReferenceNumber: String? = null,
    val linkedTransactionId: String? = null,
    val title: String? = null,
    val loanId: String? = null,
    val createdAt: Long = 0L,
    val updatedAt: Long = 0L
)
