/*
 * Lists the repeat intervals a recurring entry can use, each labelled.
 */
package com.belnelor.moneymanager.domain.model

enum class RecurringFrequency(val displayName: String) {
    DAILY("Daily"),
    WEEKLY("Weekly"),
    MONTHLY("Monthly"),
    YEARLY("Yearly")
}
