/*
 * Room access to the loan_records table, newest loan first.
 */
package com.belnelor.moneymanager.data.local.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.belnelor.moneymanager.data.local.entity.LoanRecordEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface LoanDao {
    /**
     * Re-emits on every change to loan_records, newest createdAt first.
     */
    @Query("SELECT * FROM loan_records ORDER BY createdAt DESC")
    fun getAllLoansFlow(): Flow<List<LoanRecordEntity>>

    /**
     * Keeps only rows whose status is exactly the text 'ACTIVE'; any other status, or a different
     * case, is left out.
     */
    @Query("SELECT * FROM loan_records WHERE status = 'ACTIVE' ORDER BY createdAt DESC")
    fun getActiveLoansFlow(): Flow<List<LoanRecordEntity>>

    /**
     * A loan with an existing id replaces the stored row instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertLoan(loan: LoanRecordEntity)

    @Update
    suspend fun updateLoan(loan: LoanRecordEntity)

    /**
     * Its ledger rows stay behind; TransactionDao.purgeOrphanLoanTransactions later removes rows
     * whose loanId no longer names a loan here.
     */
    @Delete
    suspend fun deleteLoan(loan: LoanRecordEntity)

    /**
     * Returns null when no loan has the id.
     */
    @Query("SELECT * FROM loan_records WHERE id = :id")
    suspend fun getLoanById(id: String): LoanRecordEntity?
}
