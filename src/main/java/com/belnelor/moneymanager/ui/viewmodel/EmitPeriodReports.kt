/*
 * Streams the repository's period report into the given collector, using bounds that
 * calculatePeriodBounds computes first; emitAll suspends for as long as that flow keeps emitting.
 */
package com.belnelor.moneymanager.ui.viewmodel

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

suspend fun MainViewModel.emitPeriodReports(collector: FlowCollector<Any?>, period: ReportPeriodFilter) {
        // Updates the period start/end state used below
        calculatePeriodBounds(period)
        collector.emitAll(repository.getPeriodReportFlow(_periodStartMillis.value, _periodEndMillis.value))
    }
