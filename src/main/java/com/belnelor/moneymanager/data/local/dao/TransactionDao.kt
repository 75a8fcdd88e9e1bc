/*
 * Room access to the transactions table. Inserts replace a row with the same id, so a classified
 * row saved again and a restore onto existing rows overwrite instead of failing.
 */
package com.belnelor.moneymanager.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.belnelor.moneymanager.data.local.entity.TransactionEntity
import com.belnelor.moneymanager.domain.model.DetectionStatus
import com.belnelor.moneymanager.domain.model.TransactionType
import kotlinx.coroutines.flow.Flow

@Dao
interface TransactionDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertTransaction(transaction: TransactionEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(transactions: List<TransactionEntity>)

    @Update
    suspend fun updateTransaction(transaction: TransactionEntity)

    @Query("DELETE FROM transactions WHERE id = :id")
    suspend fun deleteById(id: String)

    @Query("SELECT * FROM transactions ORDER BY dateMillis DESC")
    fun getAllTransactionsFlow(): Flow<List<TransactionEntity>>

    @Query("SELECT * FROM transactions WHERE dateMillis BETWEEN :startMillis AND :endMillis ORDER BY dateMillis DESC")
    fun getTransactionsBetweenFlow(startMillis: Long, endMillis: Long): Flow<List<TransactionEntity>>

    @Query("SELECT * FROM transactions WHERE accountId = :accountId OR toAccountId = :accountId ORDER BY dateMillis DESC")
    fun getTransactionsForAccountFlow(accountId: String): Flow<List<TransactionEntity>>

    @Query("SELECT * FROM transactions WHERE detectionStatus = :status ORDER BY dateMillis DESC")
    fun getTransactionsByDetectionStatusFlow(status: DetectionStatus): Flow<List<TransactionEntity>>

    @Query("SELECT * FROM transactions WHERE id = :id")
    suspend fun getTransactionById(id: String): TransactionEntity?

    @Query("SELECT * FROM transactions ORDER BY dateMillis DESC")
    suspend fun getAllTransactions(): List<TransactionEntity>

    @Query("SELECT * FROM transactions WHERE LOWER(bankReferenceNumber) = LOWER(:ref) AND type = :type LIMIT 1")
    suspend fun getTransactionByBankReferenceAndType(ref: String, type: TransactionType): TransactionEntity?

    @Query("SELECT * FROM transactions WHERE amountPaise = :amountPaise AND dateMillis BETWEEN :minTime AND :maxTime")
    suspend fun findPotentialDuplicates(amountPaise: Long, minTime: Long, maxTime: Long): List<TransactionEntity>

    /**
     * Deletes rows still pending classification with the same amount inside the window, either of
     * the same type or carrying the same bank reference; excludeId spares one row.
     */
    @Query(
        "DELETE FROM transactions WHERE detectionStatus = 'PENDING_CLASSIFICATION' " +
            "AND amountPaise = :amountPaise AND dateMillis BETWEEN :startTime AND :endTime " +
            "AND (:excludeId IS NULL OR id <> :excludeId) " +
            "AND (type = :type OR (:ref IS NOT NULL AND LOWER(bankReferenceNumber) = LOWER(:ref)))"
    )
    suspend fun deletePendingDuplicates(
        amountPaise: Long,
        startTime: Long,
        endTime: Long,
        type: TransactionType,
        ref: String?,
        excludeId: String?
    )

    /**
     * Deletes the ledger rows linked to the loan, and older Karj rows with no loan link whose
     * title ends with the person's name.
     */
    @Query(
        "DELETE FROM transactions WHERE loanId = :loanId " +
            "OR (loanId IS NULL AND title LIKE 'Karj %' AND title LIKE '%' || :personName)"
    )
    suspend fun deleteLoanTransactions(loanId: String, personName: String)

    @Query("DELETE FROM transactions WHERE loanId IS NOT NULL AND loanId NOT IN (SELECT id FROM loan_records)")
    suspend fun purgeOrphanLoanTransactions()
}
