/*
 * Callable object holding one account; each call assigns that account to accountToDelete and
 * returns nothing.
 */
package com.belnelor.moneymanager.ui.screens.accounts

import androidx.compose.runtime.MutableState

import com.belnelor.moneymanager.domain.Account

internal class DeleteWalletAccountClick(private val acc: Account, private val accountToDelete: MutableState<Account?>) : () -> Unit {
    override fun invoke() { accountToDelete.value = acc }
}
