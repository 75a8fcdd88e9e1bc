/*
 * Lists the selectable report periods, each paired with a readable title string.
 */
package com.belnelor.moneymanager.ui.viewmodel

enum class ReportPeriodFilter(val title: String) {
    TODAY("Today"),
    YESTERDAY("Yesterday"),
    THIS_WEEK("This Week"),
    THIS_MONTH("This Month"),
    LAST_MONTH("Last Month"),
    LAST_6_MONTHS("Last 6 Months"),
    LAST_12_MONTHS("Last 12 Months"),
    ALL_TIME("All Time")
}
