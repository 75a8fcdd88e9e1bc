/*
 * Invoking it sets the shared accountToDelete state to the captured account; composables reading
 * that state recompose.
 */
package com.belnelor.moneymanager.ui.screens.accounts

import androidx.compose.runtime.MutableState

import com.belnelor.moneymanager.domain.Account

internal class DeleteBankAccountClick(private val acc: Account, private val accountToDelete: MutableState<Account?>) : () -> Unit {
    override fun invoke() { accountToDelete.value = acc }
}
