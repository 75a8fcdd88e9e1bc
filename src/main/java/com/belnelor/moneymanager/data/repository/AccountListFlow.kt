/*
 * Turns a stream of stored account rows into a stream of domain account lists for collectors.
 */
package com.belnelor.moneymanager.data.repository

import com.belnelor.moneymanager.data.local.entity.AccountEntity
import com.belnelor.moneymanager.domain.Account

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AccountListFlow(
    private val source: Flow<List<AccountEntity>>
) : Flow<List<Account>> {
    /**
     * Each call collects source anew, passing every emitted list through the account mapping
     * collector.
     */
    override suspend fun collect(collector: FlowCollector<List<Account>>) {
        source.collect(AccountListMapCollector(collector))
    }
}
