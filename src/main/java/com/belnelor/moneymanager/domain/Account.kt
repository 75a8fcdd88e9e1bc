package com.belnelor.moneymanager.domain

import com.belnelor.moneymanager.domain.model.AccountType

/**
 * Account domain model. All money in paise.
 */
data class Account(
    val id: String,
    val name: String,
    val accountType: AccountType,
    val openingBalancePaise: Long = 0L,
    val description: String? = null,
    val bankOrProvider: String? = null,
    val lastFourDigits: String? = null,
    val creditLimitPaise: Long = 0L,
    val linkedBankAccountId: String? = null,
    val billingDayOfMonth: Int? = null,
    val dueDayOfMonth: Int? = null,
    val isArchived: Boolean = false,
    val createdAt: Long = 0L,
    val updatedAt: Long = 0L,
)
