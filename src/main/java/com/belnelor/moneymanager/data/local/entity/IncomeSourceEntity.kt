/*
 * Room row for the income_sources table, keyed by a string id, where rows default to the payments
 * icon and start unarchived.
 */
package com.belnelor.moneymanager.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "income_sources")
data class IncomeSourceEntity(
    @PrimaryKey val id: String,
    val name: String,
    val icon: String = "payments",
    @ColumnInfo(name = "is_archived") val isArchived: Boolean = false
)
