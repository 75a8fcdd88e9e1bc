/*
 * Converts every emitted list of stored account rows into domain accounts and hands it downstream.
 */
package com.belnelor.moneymanager.data.repository

import com.belnelor.moneymanager.data.local.entity.AccountEntity
import com.belnelor.moneymanager.domain.Account

import kotlinx.coroutines.flow.FlowCollector

class AccountListMapCollector(
    private val downstream: FlowCollector<List<Account>>
) : FlowCollector<List<AccountEntity>> {
    /**
     * One downstream emission per upstream list; empty lists pass through as empty, and order is
     * kept.
     */
    override suspend fun emit(value: List<AccountEntity>) {
        downstream.emit(value.map { entity -> entity.toDomain() })
    }
}
