/*
 * Maps each upstream list of stored account rows to domain accounts, keeping order, before
 * forwarding it.
 */
package com.belnelor.moneymanager.data.repository

import com.belnelor.moneymanager.data.local.entity.AccountEntity
import com.belnelor.moneymanager.domain.Account

import kotlinx.coroutines.flow.FlowCollector

class AccountListSecondMapCollector(
    private val downstream: FlowCollector<List<Account>>
) : FlowCollector<List<AccountEntity>> {
    /**
     * Each call emits exactly once downstream and suspends until the downstream collector has
     * handled the converted list.
     */
    override suspend fun emit(value: List<AccountEntity>) {
        downstream.emit(value.map { entity -> entity.toDomain() })
    }
}
