/*
 * Room row for the categories table, stored by CategoryType, where new rows get the icon name
 * category and the colour #FF9800 unless given others.
 */
package com.belnelor.moneymanager.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.belnelor.moneymanager.domain.model.CategoryType

/**
 * budgetMonthlyPaise is nullable, so a null value means no monthly figure is set, which is kept
 * distinct from an amount of zero.
 */
@Entity(tableName = "categories")
data class CategoryEntity(
    @PrimaryKey val id: String,
    val name: String,
    val type: CategoryType,
    val icon: String = "category",
    @ColumnInfo(name = "color_hex") val colorHex: String = "#FF9800",
    @ColumnInfo(name = "budget_monthly_paise") val budgetMonthlyPaise: Long? = null,
    @ColumnInfo(name = "is_archived") val isArchived: Boolean = false,
    @ColumnInfo(name = "is_default") val isDefault: Boolean = false
)
