/*
 * Invoking it records src in the shared sourceToDelete state, replacing any earlier pending
 * source; it removes nothing itself.
 */
package com.belnelor.moneymanager.ui.screens.add_transaction

import androidx.compose.runtime.MutableState

import com.belnelor.moneymanager.data.local.entity.IncomeSourceEntity

// Marks the given income source as pending deletion
internal class IncomeSourceDeleteAction(
    private val src: IncomeSourceEntity,
    private val sourceToDelete: MutableState<IncomeSourceEntity?>
) : Function0<Unit> {
    override fun invoke() {
        sourceToDelete.value = src
    }
}
