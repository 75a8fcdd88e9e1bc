/*
 * The loan screen's list inside its pull-to-refresh box: a summary card of the active lent,
 * borrowed and net balances, the LoanFilter chips, and one card per filtered loan whose body is
 * LoanCardContent. The card writes the loan it acts on into MutableState holders; here those
 * holders hand it on to the screen's onRepay and onDelete callbacks.
 */
package com.belnelor.moneymanager.ui.screens.loans

import android.content.Context
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.belnelor.moneymanager.data.local.entity.LoanRecordEntity
import com.belnelor.moneymanager.data.local.entity.LoanStatus
import com.belnelor.moneymanager.data.local.entity.LoanType
import com.belnelor.moneymanager.domain.FinancialEngine
import com.belnelor.moneymanager.ui.theme.expenseRed
import com.belnelor.moneymanager.ui.theme.successGreen

/**
 * The totals and the filtered list come in already computed; this composable only lays them out.
 * Filter taps, repays and deletes are reported back through the three callbacks.
 */
@Composable
internal fun loanListContent(
    netBalancePaise: Long,
    filteredLoans: List<LoanRecordEntity>,
    context: Context,
    totalLentPaise: Long,
    totalBorrowedPaise: Long,
    selectedFilter: LoanFilter,
    onFilterChange: (LoanFilter) -> Unit,
    onRepay: (LoanRecordEntity) -> Unit,
    onDelete: (LoanRecordEntity) -> Unit
) {
    // Keyed on the callback, so a new callback instance gets a new holder and a stale one is never
    // called.
    val loanToRepay = remember(onRepay) { LoanActionHolder(onRepay) }
    // Same as above, but for deletes.
    val loanToDelete = remember(onDelete) { LoanActionHolder(onDelete) }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item {
            Card(modifier = Modifier.fillMaxWidth()) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(14.dp),
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    LoanTotal("Given", totalLentPaise, successGreen)
                    LoanTotal("Borrowed", totalBorrowedPaise, expenseRed)
                    // A net of exactly zero is shown in green.
                    LoanTotal("Net", netBalancePaise, if (netBalancePaise >= 0) successGreen else expenseRed)
                }
            }
        }
        item {
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The selection comes from selectedFilter and is not held here; a tap only reports
                // the new filter through onFilterChange.
                LoanFilter.entries.forEach { f ->
                    FilterChip(
                        selected = f == selectedFilter,
                        onClick = { onFilterChange(f) },
                        label = { Text(f.title) }
                    )
                }
            }
        }
        // Keyed by loan id so each card keeps its own state when the filter changes the list.
        items(filteredLoans, key = { it.id }) { loan ->
            Card(modifier = Modifier.fillMaxWidth()) {
                // Whether the loan is settled or lent is derived here from its status and type, so
                // the card does not decide it.
                LoanCardContent(
                    loan = loan,
                    isSettled = loan.status == LoanStatus.SETTLED,
                    isLent = loan.type == LoanType.LENT,
                    context = context,
                    loanToRepay = loanToRepay,
                    loanToDelete = loanToDelete
                )
            }
        }
    }
}

/**
 * Shows a small label over a bold amount formatted from paise.
 */
@Composable
private fun LoanTotal(label: String, paise: Long, color: Color) {
    Column {
        Text(label, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(FinancialEngine.formatRupees(paise), color = color, fontWeight = FontWeight.Bold)
    }
}

// Holds nothing: a loan written into it goes straight to the screen's callback.
private class LoanActionHolder(private val onSet: (LoanRecordEntity) -> Unit) : MutableState<LoanRecordEntity?> {
    /**
     * The getter always returns null, so the card never sees a pending loan. The setter forwards a
     * non-null loan to the callback and ignores null writes.
     */
    override var value: LoanRecordEntity?
        get() = null
        set(loan) { loan?.let(onSet) }
    /**
     * Always null, because value never holds a loan.
     */
    override fun component1(): LoanRecordEntity? = value
    /**
     * Routes destructured writes through the value setter, so they reach the callback too.
     */
    override fun component2(): (LoanRecordEntity?) -> Unit = { value = it }
}
