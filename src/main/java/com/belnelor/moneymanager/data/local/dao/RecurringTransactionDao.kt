/*
 * Room access to the recurring_transactions table; active templates come soonest due first.
 */
package com.belnelor.moneymanager.data.local.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.belnelor.moneymanager.data.local.entity.RecurringTransactionEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface RecurringTransactionDao {
    /**
     * Only templates with isActive = 1 appear, soonest nextExecutionDateMillis first, and the list
     * re-emits on each table change.
     */
    @Query("SELECT * FROM recurring_transactions WHERE isActive = 1 ORDER BY nextExecutionDateMillis")
    fun getActiveRecurringFlow(): Flow<List<RecurringTransactionEntity>>

    /**
     * A template with an existing id overwrites the stored row instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertRecurring(recurring: RecurringTransactionEntity)

    @Delete
    suspend fun deleteRecurring(recurring: RecurringTransactionEntity)

    /**
     * Returns every template, inactive ones included, in no set order.
     */
    @Query("SELECT * FROM recurring_transactions")
    suspend fun getAllRecurringTransactions(): List<RecurringTransactionEntity>
}
