/*
 * Click handler that writes its fixed account into editingAccount; repeated invocations store the
 * same value again.
 */
package com.belnelor.moneymanager.ui.screens.accounts

import androidx.compose.runtime.MutableState

import com.belnelor.moneymanager.domain.Account

internal class EditCashSavingsAccountClick(private val acc: Account, private val editingAccount: MutableState<Account?>) : () -> Unit {
    override fun invoke() { editingAccount.value = acc }
}
