/*
 * Lists the three confirm-flow modes the dashboard can select from.
 */
package com.belnelor.moneymanager.ui.screens.dashboard

enum class ConfirmFlowMode { EXPENSE_DEBIT, INCOME_CREDIT, LOAN_KARJ }
