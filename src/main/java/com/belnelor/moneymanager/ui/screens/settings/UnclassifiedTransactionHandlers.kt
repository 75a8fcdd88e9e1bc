/*
 * The two click handlers of UnclassifiedTransactionContent. Each does what its button's label says:
 * the one behind "Ignore" discards the transaction through the view model, and the one behind
 * "Classify" selects it, which opens the settings screen's classify dialog.
 */
package com.belnelor.moneymanager.ui.screens.settings

import androidx.compose.runtime.MutableState
import com.belnelor.moneymanager.domain.FinancialTransaction
import com.belnelor.moneymanager.ui.viewmodel.MainViewModel

// "Ignore": deleteTransaction also records the discard, so a later scan does not bring it back.
internal class UnclassifiedTransactionIgnore(
    private val viewModel: MainViewModel,
    private val tx: FinancialTransaction
) : Function0<Unit> {
    override fun invoke() {
        viewModel.deleteTransaction(tx.id)
    }
}

// "Classify": selects the transaction for the classify dialog.
internal class UnclassifiedTransactionClassify(
    private val tx: FinancialTransaction,
    private val selectedTxToClassify: MutableState<FinancialTransaction?>
) : Function0<Unit> {
    override fun invoke() {
        writeSelectedTxToClassify(selectedTxToClassify, tx)
    }
}
