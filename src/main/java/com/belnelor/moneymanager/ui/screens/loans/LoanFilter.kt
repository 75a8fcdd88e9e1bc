/*
 * Lists the loan screen's filter choices, each with a bilingual label in title.
 */
package com.belnelor.moneymanager.ui.screens.loans

enum class LoanFilter(val title: String) {
    ALL("All (सभी)"),
    LENT("Given (लेना है)"),
    BORROWED("Borrowed (देना है)"),
    SETTLED("Settled (चुकता)")
}
