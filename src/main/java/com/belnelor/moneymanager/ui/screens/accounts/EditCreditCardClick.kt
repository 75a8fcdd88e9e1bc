/*
 * On invocation it replaces whatever editingAccount held, including null, with the captured
 * account.
 */
package com.belnelor.moneymanager.ui.screens.accounts

import androidx.compose.runtime.MutableState

import com.belnelor.moneymanager.domain.Account

internal class EditCreditCardClick(private val acc: Account, private val editingAccount: MutableState<Account?>) : () -> Unit {
    override fun invoke() { editingAccount.value = acc }
}
