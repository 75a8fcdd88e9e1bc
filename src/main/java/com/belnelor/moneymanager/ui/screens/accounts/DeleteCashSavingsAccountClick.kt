/*
 * Click handler that writes its fixed account into accountToDelete; repeated invocations store the
 * same value again.
 */
package com.belnelor.moneymanager.ui.screens.accounts

import androidx.compose.runtime.MutableState

import com.belnelor.moneymanager.domain.Account

internal class DeleteCashSavingsAccountClick(private val acc: Account, private val accountToDelete: MutableState<Account?>) : () -> Unit {
    override fun invoke() { accountToDelete.value = acc }
}
