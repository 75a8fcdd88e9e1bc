/*
 * Lists invoice payment states, each with a bilingual display label.
 */
package com.belnelor.moneymanager.data.local.entity

enum class InvoiceStatus(val displayName: String) {
    PAID("Paid / चुकता"),
    UNPAID("Unpaid / \u092c\u093e\u0915\u093c\u0940")
}
