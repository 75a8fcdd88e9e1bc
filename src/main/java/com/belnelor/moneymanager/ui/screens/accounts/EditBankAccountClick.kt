/*
 * Invoking it sets the shared editingAccount state to the captured account; composables reading
 * that state recompose.
 */
package com.belnelor.moneymanager.ui.screens.accounts

import androidx.compose.runtime.MutableState

import com.belnelor.moneymanager.domain.Account

internal class EditBankAccountClick(private val acc: Account, private val editingAccount: MutableState<Account?>) : () -> Unit {
    override fun invoke() { editingAccount.value = acc }
}
