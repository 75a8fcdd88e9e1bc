/*
 * Adapts the dashboard calculation into a suspending two-argument function value, so an account
 * list and a transaction list can be combined into one snapshot wherever such a function is
 * expected.
 */
package com.belnelor.moneymanager.data.repository

import com.belnelor.moneymanager.domain.Account
import com.belnelor.moneymanager.domain.FinancialDashboardSnapshot
import com.belnelor.moneymanager.domain.FinancialEngine
import com.belnelor.moneymanager.domain.FinancialTransaction

internal class DashboardSnapshotCombiner : suspend (List<Account>, List<FinancialTransaction>) -> FinancialDashboardSnapshot {
    override suspend fun invoke(
        accounts: List<Account>,
        transactions: List<FinancialTransaction>
    ): FinancialDashboardSnapshot = FinancialEngine.calculateDashboardSnapshot(
        accounts,
        transactions
    )
}
