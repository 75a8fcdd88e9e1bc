package com.belnelor.moneymanager.domain

import com.belnelor.moneymanager.domain.model.AccountType

/** Summary of an account. All values in paise. */
data class AccountDetailSummary(
    val accountId: String,
    val accountName: String,
    val accountType: AccountType,
    val openingBalancePaise: Long,
    val totalInflowPaise: Long,
    val totalOutflowPaise: Long,
    val presentBalancePaise: Long,
)
