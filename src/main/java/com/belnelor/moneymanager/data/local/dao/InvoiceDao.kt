/*
 * Room access to the invoices table, newest invoice date first.
 */
package com.belnelor.moneymanager.data.local.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.belnelor.moneymanager.data.local.entity.InvoiceEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface InvoiceDao {
    /**
     * Re-emits the whole list each time the invoices table changes; invoices sharing a dateMillis
     * come in no fixed order.
     */
    @Query("SELECT * FROM invoices ORDER BY dateMillis DESC")
    fun getAllInvoicesFlow(): Flow<List<InvoiceEntity>>

    /**
     * A row with the same primary key is replaced, so saving an edited invoice here overwrites it
     * instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertInvoice(invoice: InvoiceEntity)

    /**
     * Room matches the row by primary key; if no row has that key, nothing changes.
     */
    @Update
    suspend fun updateInvoice(invoice: InvoiceEntity)

    @Delete
    suspend fun deleteInvoice(invoice: InvoiceEntity)
}
