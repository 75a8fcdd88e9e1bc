/*
 * Splits categories into expense and income kinds, with no display labels.
 */
package com.belnelor.moneymanager.domain.model

enum class CategoryType {
    EXPENSE,
    INCOME
}
