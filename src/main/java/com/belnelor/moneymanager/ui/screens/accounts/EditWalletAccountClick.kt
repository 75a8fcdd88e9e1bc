/*
 * Callable object holding one account; each call assigns that account to editingAccount and
 * returns nothing.
 */
package com.belnelor.moneymanager.ui.screens.accounts

import androidx.compose.runtime.MutableState

import com.belnelor.moneymanager.domain.Account

internal class EditWalletAccountClick(private val acc: Account, private val editingAccount: MutableState<Account?>) : () -> Unit {
    override fun invoke() { editingAccount.value = acc }
}
