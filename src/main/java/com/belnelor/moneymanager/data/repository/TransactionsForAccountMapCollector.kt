/*
 * Forwards each list of stored transaction rows downstream after converting every row to its
 * domain form.
 */
package com.belnelor.moneymanager.data.repository

import com.belnelor.moneymanager.data.local.entity.TransactionEntity
import com.belnelor.moneymanager.domain.FinancialTransaction

import kotlinx.coroutines.flow.FlowCollector

class TransactionsForAccountMapCollector(
    private val downstream: FlowCollector<List<FinancialTransaction>>
) : FlowCollector<List<TransactionEntity>> {
    override suspend fun emit(value: List<TransactionEntity>) {
        downstream.emit(value.map { entity -> entity.toDomain() })
    }
}
