/*
 * Exposes a stream of stored transaction rows as a stream of domain transaction lists, converting
 * each emission.
 */
package com.belnelor.moneymanager.data.repository

import com.belnelor.moneymanager.data.local.entity.TransactionEntity
import com.belnelor.moneymanager.domain.FinancialTransaction

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TransactionsForAccountFlow(
    private val source: Flow<List<TransactionEntity>>
) : Flow<List<FinancialTransaction>> {
    /**
     * Collection is cold, and every collector gets its own mapping collector, so collectors share
     * no state.
     */
    override suspend fun collect(collector: FlowCollector<List<FinancialTransaction>>) {
        source.collect(TransactionsForAccountMapCollector(collector))
    }
}
