/*
 * The small parts AddIncomeScreen calls: texts from LanguageManager's keys, the add icons,
 * the income-source menu and the income-source row of the manage dialog. The add-expense, transfer
 * and bill screens reuse the shared labels and channelFor.
 */
package com.belnelor.moneymanager.ui.screens.add_transaction

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.belnelor.moneymanager.data.local.entity.IncomeSourceEntity
import com.belnelor.moneymanager.domain.model.AccountType
import com.belnelor.moneymanager.domain.model.PaymentChannel
import com.belnelor.moneymanager.ui.i18n.LanguageManager

/**
 * Each helper emits one Text or Icon. Keyed strings are looked up through LanguageManager.str at
 * each composition, while "0.00", "Done" and "Add" stay fixed English.
 */
@Composable internal fun appBarTitle() = Text(LanguageManager.str("add_income"))
@Composable internal fun amountLabel() = Text(LanguageManager.str("amount"))
@Composable internal fun amountPlaceholder() = Text("0.00")
@Composable internal fun dateLabel() = Text(LanguageManager.str("date_time"))
@Composable internal fun notesLabel() = Text(LanguageManager.str("notes"))
@Composable internal fun cancelButtonText() = Text(LanguageManager.str("cancel"))
@Composable internal fun saveButtonText() = Text(LanguageManager.str("save_income"))
@Composable internal fun dismissButtonText() = Text("Done")
@Composable internal fun addSourceDialogTitle() = Text(LanguageManager.str("manage_income_sources"))
@Composable internal fun newSourceNamePlaceholder() = Text(LanguageManager.str("new_income_source"))
@Composable internal fun addSourceButtonText() = Text("Add")
@Composable internal fun deleteButtonText() = Text(LanguageManager.str("delete"))
@Composable internal fun cancelDeleteButtonText() = Text(LanguageManager.str("cancel"))
@Composable internal fun deleteDialogTitle() = Text(LanguageManager.str("delete"))
/**
 * Both add icons draw Icons.Default.Add and differ only in their content descriptions.
 */
@Composable internal fun addSourceIcon() = Icon(Icons.Default.Add, contentDescription = LanguageManager.str("new_income_source"))
@Composable internal fun addPaymentModeIcon() = Icon(Icons.Default.Add, contentDescription = LanguageManager.str("create_account"))

/** The payment channel an account's type implies, as AddIncomeScreen maps it, with cards as CARD. */
internal fun channelFor(type: AccountType): PaymentChannel = when (type) {
    // Exhaustive by else: any type not listed here, including types added later, falls to
    // BANK_TRANSFER.
    AccountType.CASH -> PaymentChannel.CASH
    // Wallet and UPI accounts both map to the WALLET channel.
    AccountType.WALLET, AccountType.UPI_CHANNEL -> PaymentChannel.WALLET
    // AddExpenseScreen relies on this branch to send CARD for a card spend.
    AccountType.CREDIT_CARD -> PaymentChannel.CARD
    else -> PaymentChannel.BANK_TRANSFER
}

/** Income-source picker; no source chosen reads "Other Income", as the save records it. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ExposedDropdownMenuBoxScope.sourceDropdownMenu(
    selectedSource: IncomeSourceEntity?,
    sourceDropdownExpanded: MutableState<Boolean>,
    incomeSources: List<IncomeSourceEntity>,
    selectedSourceId: MutableState<String?>
) {
    // Declared on ExposedDropdownMenuBoxScope so menuAnchor and ExposedDropdownMenu resolve; the
    // caller's box must toggle the same sourceDropdownExpanded state.
    OutlinedTextField(
        value = selectedSource?.name ?: "Other Income",
        onValueChange = {},
        readOnly = true,
        label = { Text("Income Source") },
        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = sourceDropdownExpanded.value) },
        modifier = Modifier.fillMaxWidth().menuAnchor(MenuAnchorType.PrimaryNotEditable, true),
        shape = RoundedCornerShape(12.dp)
    )
    // Each entry sets selectedSourceId and closes the menu. No entry sets the id back to null, so
    // "Other Income" returns only if the caller clears it.
    ExposedDropdownMenu(expanded = sourceDropdownExpanded.value, onDismissRequest = { sourceDropdownExpanded.value = false }) {
        incomeSources.forEach { src ->
            DropdownMenuItem(text = { Text(src.name) }, onClick = {
                selectedSourceId.value = src.id
                sourceDropdownExpanded.value = false
            })
        }
    }
}

/** One row of the manage dialog: the source's name (bold when selected) and its delete icon. */
@Composable
internal fun LazyItemScope.incomeSourceItem(
    incomeSources: List<IncomeSourceEntity>,
    index: Int,
    selectedSourceId: String?,
    sourceToDelete: MutableState<IncomeSourceEntity?>
) {
    // index is used directly, so it must lie within incomeSources; the caller's item count has to
    // match this list.
    val src = incomeSources[index]
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // Bold only when the row's id equals selectedSourceId, so a null selection leaves every
        // row normal.
        Text(src.name, modifier = Modifier.weight(1f), fontWeight = if (src.id == selectedSourceId) FontWeight.Bold else FontWeight.Normal)
        // The click handler is an IncomeSourceDeleteAction built from this row's source and the
        // shared sourceToDelete state, created anew on each composition.
        IconButton(onClick = IncomeSourceDeleteAction(src, sourceToDelete)) {
            Icon(Icons.Default.Delete, contentDescription = "${LanguageManager.str("delete")} ${src.name}")
        }
    }
}
