package com.belnelor.moneymanager.domain

import com.belnelor.moneymanager.domain.model.PaymentChannel

/**
 * Aggregated financial summary over a date range.
 *
 * All amounts are in paise (long).
 *
 * @property totalIncomePaise   Total income in the range.
 * @property totalExpensePaise  Total expense in the range.
 * @property netSavingsPaise    Net savings in the range.
 * @property totalTransfersPaise Total transfers in the range.
 * @property totalCreditCardRepaymentsPaise  Total credit-card repayments in the range.
 * @property totalLoanPrincipalRepaymentsPaise  Total loan principal repayments in the range.
 * @property incomeBySource     Map<sourceName, totalPaise> for the income breakdown.
 * @property expenseByCategory  Map<categoryName, totalPaise> for the expense category breakdown.
 * @property spendingByChannel  Map<PaymentChannel, totalPaise>.
 * @property accountWiseSpending  Map<accountName, totalPaise> of spending per account.
 * @property accountWiseIncome  Map<accountName, totalPaise> of income per account.
 */
data class PeriodSummaryReport(
    val totalIncomePaise: Long,
    val totalExpensePaise: Long,
    val netSavingsPaise: Long,
    val totalTransfersPaise: Long,
    val totalCreditCardRepaymentsPaise: Long,
    val totalLoanPrincipalRepaymentsPaise: Long,
    val incomeBySource: Map<String, Long>,
    val expenseByCategory: Map<String, Long>,
    val spendingByChannel: Map<PaymentChannel, Long>,
    val accountWiseSpending: Map<String, Long>,
    val accountWiseIncome: Map<String, Long>
)
