/*
 * Adds a createAccount extension to MainViewModel that builds an Account with a new random UUID as
 * its id and saves it through repository in a coroutine on viewModelScope, so the call returns
 * before the save finishes.
 */
package com.belnelor.moneymanager.ui.viewmodel

import androidx.lifecycle.viewModelScope
import com.belnelor.moneymanager.domain.Account
import kotlinx.coroutines.launch
import java.util.UUID

fun MainViewModel.createAccount(
    name: String,
    type: com.belnelor.moneymanager.domain.model.AccountType,
    openingBalancePaise: Long,
    bankOrProvider: String?,
    lastFourDigits: String?,
    creditLimitPaise: Long?,
    billingDayOfMonth: Int?,
    dueDayOfMonth: Int?
) {
    viewModelScope.launch {
        // A null credit limit is stored as 0L, so no limit and a zero limit look the same; the
        // other optional fields keep their nulls.
        val account = Account(
            id = UUID.randomUUID().toString(),
            name = name,
            accountType = type,
            openingBalancePaise = openingBalancePaise,
            bankOrProvider = bankOrProvider,
            lastFourDigits = lastFourDigits,
            creditLimitPaise = creditLimitPaise ?: 0L,
            billingDayOfMonth = billingDayOfMonth,
            dueDayOfMonth = dueDayOfMonth
        )
        repository.saveAccount(account)
    }
}
