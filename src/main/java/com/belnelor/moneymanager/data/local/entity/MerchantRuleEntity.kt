/*
 * Room table row that maps a merchant pattern to a category and an optional default account.
 */
package com.belnelor.moneymanager.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The category name is stored beside its id, and createdAt is the epoch-millisecond time the
 * object was built.
 */
@Entity(tableName = "merchant_rules")
data class MerchantRuleEntity(
    @PrimaryKey val id: String,
    val merchantPattern: String,
    val categoryId: String,
    val categoryName: String,
    val defaultAccountId: String? = null,
    val createdAt: Long = System.currentTimeMillis()
)
