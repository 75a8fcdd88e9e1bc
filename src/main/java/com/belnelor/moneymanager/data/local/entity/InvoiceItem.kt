/*
 * Holds one invoice line with a fractional quantity and a unit price.
 */
package com.belnelor.moneymanager.data.local.entity

// Represents an item in the invoice
data class InvoiceItem(
    val name: String,
    val quantity: Double,
    val unitPricePaise: Long
) {
    /**
     * Truncates toward zero: 2.5 × 333 paise = 832.5, which gives 832.
     */
    val totalPaise: Long get() = (quantity * unitPricePaise).toLong()
}
