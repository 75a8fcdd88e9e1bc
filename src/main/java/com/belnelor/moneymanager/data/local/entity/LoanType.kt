/*
 * Marks which direction the money went, with bilingual display labels.
 */
package com.belnelor.moneymanager.data.local.entity

enum class LoanType(val displayName: String) {
    LENT("Given (लेना है)"),     // You gave money to someone
    BORROWED("Borrowed (देना है)") // You took money from someone
}
