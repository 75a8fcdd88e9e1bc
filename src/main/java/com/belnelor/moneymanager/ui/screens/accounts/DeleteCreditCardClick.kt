/*
 * On invocation it replaces whatever accountToDelete held, including null, with the captured
 * account.
 */
package com.belnelor.moneymanager.ui.screens.accounts

import androidx.compose.runtime.MutableState

import com.belnelor.moneymanager.domain.Account

internal class DeleteCreditCardClick(private val acc: Account, private val accountToDelete: MutableState<Account?>) : () -> Unit {
    override fun invoke() { accountToDelete.value = acc }
}
