/*
 * Defines the Room row for the invoices table. Every money amount is kept as whole paise in a
 * Long, and the line items are stored as one serialized text column.
 */
package com.belnelor.moneymanager.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Default timestamps are taken when the object is built. Subtotal, tax and total are stored as
 * given, not derived here.
 */
@Entity(tableName = "invoices")
data class InvoiceEntity(
    @PrimaryKey
    val id: String,
    val invoiceNumber: String,
    val customerName: String,
    val customerPhone: String? = null,
    val customerAddress: String? = null,
    val dateMillis: Long = System.currentTimeMillis(),
    val dueDateMillis: Long? = null,
    val itemsJson: String, // Store Serialized List<InvoiceItem>
    val subtotalPaise: Long,
    val taxPercent: Double = 0.0,
    val taxAmountPaise: Long = 0,
    val discountPaise: Long = 0,
    val totalAmountPaise: Long,
    val status: InvoiceStatus = InvoiceStatus.PAID,
    val notes: String? = null,
    val createdAt: Long = System.currentTimeMillis()
)
