/*
 * Lower-case names for four palette colours of Color.kt, under which many screens import them.
 * They live in their own file because each would otherwise get the same JVM getter name as its
 * capitalised twin.
 */
package com.belnelor.moneymanager.ui.theme

val zestGoldPrimary = ZestGoldPrimary
val expenseRed = ExpenseRed
val successGreen = SuccessGreen
val warningOrange = WarningOrange
