/*
 * Maps a stream of transaction lists to a stream of period summary reports for one fixed time
 * window.
 */
package com.belnelor.moneymanager.data.repository

import com.belnelor.moneymanager.domain.FinancialTransaction
import com.belnelor.moneymanager.domain.PeriodSummaryReport

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PeriodReportFlow(
    private val source: Flow<List<FinancialTransaction>>,
    private val startMillis: Long,
    private val endMillis: Long
) : Flow<PeriodSummaryReport> {
    /**
     * Each collect starts a new collection of source, and the mapping collector below handles
     * every list.
     */
    override suspend fun collect(collector: FlowCollector<PeriodSummaryReport>) {
        source.collect(PeriodReportMapCollector(collector, startMillis, endMillis))
    }
}
