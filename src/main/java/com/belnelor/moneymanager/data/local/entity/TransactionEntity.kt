/*
 * Room row for the transactions table. Columns keep their camelCase field names, which raw SQL
 * elsewhere reads (detectionStatus, dateMillis, amountPaise, merchantOrPayee). Money is whole paise.
 */
package com.belnelor.moneymanager.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.belnelor.moneymanager.domain.FinancialTransaction
import com.belnelor.moneymanager.domain.model.DetectionStatus
import com.belnelor.moneymanager.domain.model.PaymentChannel
import com.belnelor.moneymanager.domain.model.TransactionType

/**
 * Mirrors FinancialTransaction field for field; loanId links a ledger row to its loan record.
 */
@Entity(tableName = "transactions")
data class TransactionEntity(
    @PrimaryKey val id: String,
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
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
) {
    /**
     * Builds the domain object by copying every column into the field of the same name, with no
     * conversion. Amounts stay in whole paise and the stored createdAt and updatedAt pass through
     * unchanged. A column added to this class has to be added here and in fromDomain too, or it is
     * dropped when a row is read or saved.
     */
    fun toDomain() = FinancialTransaction(
        id = id,
        type = type,
        amountPaise = amountPaise,
        dateMillis = dateMillis,
        categoryId = categoryId,
        categoryName = categoryName,
        incomeSourceId = incomeSourceId,
        incomeSourceName = incomeSourceName,
        paymentChannel = paymentChannel,
        accountId = accountId,
        toAccountId = toAccountId,
        merchantOrPayee = merchantOrPayee,
        notes = notes,
        receiptPath = receiptPath,
        isAutoDetected = isAutoDetected,
        detectionStatus = detectionStatus,
        sourceAppPackage = sourceAppPackage,
        bankReferenceNumber = bankReferenceNumber,
        linkedTransactionId = linkedTransactionId,
        title = title,
        loanId = loanId,
        createdAt = createdAt,
        updatedAt = updatedAt
    )

    /**
     * fromDomain lives here so callers can write TransactionEntity.fromDomain(tx) without first
     * having a row.
     */
    companion object {
        fun fromDomain(tx: FinancialTransaction) = TransactionEntity(
            id = tx.id,
            type = tx.type,
            amountPaise = tx.amountPaise,
            dateMillis = tx.dateMillis,
            categoryId = tx.categoryId,
            categoryName = tx.categoryName,
            incomeSourceId = tx.incomeSourceId,
            incomeSourceName = tx.incomeSourceName,
            paymentChannel = tx.paymentChannel,
            accountId = tx.accountId,
            toAccountId = tx.toAccountId,
            merchantOrPayee = tx.merchantOrPayee,
            notes = tx.notes,
            receiptPath = tx.receiptPath,
            isAutoDetected = tx.isAutoDetected,
            detectionStatus = tx.detectionStatus,
            sourceAppPackage = tx.sourceAppPackage,
            bankReferenceNumber = tx.bankReferenceNumber,
            linkedTransactionId = tx.linkedTransactionId,
            title = tx.title,
            loanId = tx.loanId,
            createdAt = tx.createdAt,
            updatedAt = tx.updatedAt
        )
    }
}
