/*
 * Lists the transaction screen's filter tabs, each carrying the label text shown in title.
 */
package com.belnelor.moneymanager.ui.screens.transactions

enum class TransactionFilterTab(val title: String) {
    ALL("All"),
    EXPENSE("Expenses"),
    INCOME("Income"),
    TRANSFER("Transfers"),
    CARD("Credit Cards"),
    PENDING("Needs Category")
}
