/*
 * Wraps a stream of stored transaction rows so that collectors receive domain transactions
 * instead.
 */
package com.belnelor.moneymanager.data.repository

import com.belnelor.moneymanager.data.local.entity.TransactionEntity
import com.belnelor.moneymanager.domain.FinancialTransaction

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TransactionsBetweenFlow(
    private val source: Flow<List<TransactionEntity>>
) : Flow<List<FinancialTransaction>> {
    /**
     * Nothing is cached, so each new collector triggers a fresh collection of source through a new
     * mapping collector.
     */
    override suspend fun collect(collector: FlowCollector<List<FinancialTransaction>>) {
        source.collect(TransactionsBetweenMapCollector(collector))
    }
}
