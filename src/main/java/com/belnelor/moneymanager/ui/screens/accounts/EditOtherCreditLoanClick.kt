/*
 * Sets editingAccount to the bound account each time it is called, overwriting any earlier
 * selection.
 */
package com.belnelor.moneymanager.ui.screens.accounts

import androidx.compose.runtime.MutableState

import com.belnelor.moneymanager.domain.Account

internal class EditOtherCreditLoanClick(private val acc: Account, private val editingAccount: MutableState<Account?>) : () -> Unit {
    override fun invoke() { editingAccount.value = acc }
}
