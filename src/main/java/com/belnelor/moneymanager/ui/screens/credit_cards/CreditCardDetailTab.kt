/*
 * Defines the two detail tabs, each carrying its displayed title.
 */
package com.belnelor.moneymanager.ui.screens.credit_cards

enum class CreditCardDetailTab(val title: String) {
    PURCHASES("Card Expenses"),
    PAYMENTS("Payments Received")
}
