/*
 * Room access to the income_sources table. Inserts replace a row with the same id, so the two
 * seeding passes and a restore never fail on an existing row.
 */
package com.belnelor.moneymanager.data.local.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.belnelor.moneymanager.data.local.entity.IncomeSourceEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface IncomeSourceDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertIncomeSource(source: IncomeSourceEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(sources: List<IncomeSourceEntity>)

    @Delete
    suspend fun deleteIncomeSource(source: IncomeSourceEntity)

    @Query("UPDATE income_sources SET is_archived = 1 WHERE id = :id")
    suspend fun archiveIncomeSource(id: String)

    @Query("SELECT * FROM income_sources")
    suspend fun getAllIncomeSources(): List<IncomeSourceEntity>

    @Query("SELECT * FROM income_sources WHERE is_archived = 0 ORDER BY name")
    fun getActiveIncomeSourcesFlow(): Flow<List<IncomeSourceEntity>>
}
