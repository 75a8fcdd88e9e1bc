/*
 * Sits between an upstream transaction list stream and a downstream report collector, computing
 * one summary per list.
 */
package com.belnelor.moneymanager.data.repository

import com.belnelor.moneymanager.domain.FinancialEngine
import com.belnelor.moneymanager.domain.FinancialTransaction
import com.belnelor.moneymanager.domain.PeriodSummaryReport

import kotlinx.coroutines.flow.FlowCollector

class PeriodReportMapCollector(
    private val downstream: FlowCollector<PeriodSummaryReport>,
    private val startMillis: Long,
    private val endMillis: Long
) : FlowCollector<List<FinancialTransaction>> {
    /**
     * Every upstream list, even an empty one, yields exactly one report; the list goes in
     * unfiltered with the stored window bounds, and emission suspends until downstream accepts it.
     */
    override suspend fun emit(value: List<FinancialTransaction>) {
        downstream.emit(
            FinancialEngine.calculatePeriodSummary(
                value,
                startMillis,
                endMillis
            )
        )
    }
}
