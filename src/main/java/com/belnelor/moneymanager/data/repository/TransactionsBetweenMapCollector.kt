/*
 * Converts each emitted list of stored transaction rows into domain transactions before passing it
 * on.
 */
package com.belnelor.moneymanager.data.repository

import com.belnelor.moneymanager.data.local.entity.TransactionEntity
import com.belnelor.moneymanager.domain.FinancialTransaction

import kotlinx.coroutines.flow.FlowCollector

class TransactionsBetweenMapCollector(
    private val downstream: FlowCollector<List<FinancialTransaction>>
) : FlowCollector<List<TransactionEntity>> {
    /**
     * The output keeps the size and order of the input list, and an empty list is forwarded as
     * empty.
     */
    override suspend fun emit(value: List<TransactionEntity>) {
        downstream.emit(value.map { entity -> entity.toDomain() })
    }
}
