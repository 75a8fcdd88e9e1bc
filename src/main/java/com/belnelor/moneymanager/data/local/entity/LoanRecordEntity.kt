/*
 * Defines the Room row for loan_records, which tracks money lent to or borrowed from one person.
 * Principal and repayments are whole paise, and the remaining balance is computed on read rather
 * than stored.
 */
package com.belnelor.moneymanager.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "loan_records")
data class LoanRecordEntity(
    @PrimaryKey
    val id: String,
    val personName: String,
    val personPhone: String? = null,
    val type: LoanType, // LENT (Giving money) or BORROWED (Taking money)
    val principalPaise: Long, // Original borrowed/lent amount
    val repaidPaise: Long = 0, // Running balance payments tracking
    val startDateMillis: Long = System.currentTimeMillis(), // Start Date
    val dueDateMillis: Long? = null, // Optional settlement date
    val interestRatePercent: Double = 0.0, // Optional interest rate
    val notes: String? = null,
    val status: LoanStatus = LoanStatus.ACTIVE,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
) {
    /**
     * Clamped at zero so that over-repayment never shows as negative: principal 5000 and repaid
     * 6000 give 0, not -1000.
     */
    val remainingBalancePaise: Long
        get() = maxOf(0, principalPaise - repaidPaise)
}
