package com.belnelor.moneymanager.backup

import com.belnelor.moneymanager.data.local.entity.AccountEntity
import com.belnelor.moneymanager.data.local.entity.BudgetEntity
import com.belnelor.moneymanager.data.local.entity.CategoryEntity
import com.belnelor.moneymanager.data.local.entity.IncomeSourceEntity
import com.belnelor.moneymanager.data.local.entity.RecurringTransactionEntity
import com.belnelor.moneymanager.data.local.entity.TransactionEntity

/**
 * Portable, strongly-typed snapshot of all user ledger data written to a backup.
 */
data class BackupArchive(
    val version: Int = 1,
    val app: String = "Money Manager by Examplesoft",
    val developer: String = "examplesoft.example",
    val timestampMillis: Long = System.currentTimeMillis(),
    val accounts: List<AccountEntity> = emptyList(),
    val categories: List<CategoryEntity> = emptyList(),
    val incomeSources: List<IncomeSourceEntity> = emptyList(),
    val transactions: List<TransactionEntity> = emptyList(),
    val budgets: List<BudgetEntity> = emptyList(),
    val recurring: List<RecurringTransactionEntity> = emptyList()
)
