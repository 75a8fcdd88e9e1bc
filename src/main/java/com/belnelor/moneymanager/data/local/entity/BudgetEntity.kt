/*
 * Room row for the budgets table, holding an amount in paise for one month_year string, optionally
 * tied to a category, with an alert threshold that defaults to 80 percent.
 */
package com.belnelor.moneymanager.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "budgets")
data class BudgetEntity(
    @PrimaryKey val id: String,
    val name: String,
    @ColumnInfo(name = "category_id") val categoryId: String? = null,
    @ColumnInfo(name = "amount_paise") val amountPaise: Long,
    @ColumnInfo(name = "month_year") val monthYear: String,
    @ColumnInfo(name = "alert_threshold_percent") val alertThresholdPercent: Int = 80
)
