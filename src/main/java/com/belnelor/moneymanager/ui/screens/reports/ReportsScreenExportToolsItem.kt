/*
 * Renders the export section of the reports list as a title above a row of three equal-width
 * buttons. The first button builds a spreadsheet export from all transactions and hands it to a
 * share action. The second opens a file picker through a launcher that the caller owns. The third
 * writes the period summary to a cached PDF and shares it. The constructor holds State objects
 * rather than snapshots, and each click handler reads .value only when tapped, so the handlers act
 * on the latest data without being rebuilt when the lists change.
 */
package com.belnelor.moneymanager.ui.screens.reports

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.belnelor.moneymanager.admin.AdminConfigManager
import com.belnelor.moneymanager.auth.AuthManager
import com.belnelor.moneymanager.auth.UserAuthState
import com.belnelor.moneymanager.domain.Account
import com.belnelor.moneymanager.domain.FinancialTransaction
import com.belnelor.moneymanager.domain.PeriodSummaryReport
import com.belnelor.moneymanager.export.ExcelManager
import com.belnelor.moneymanager.export.PdfReportManager
import com.belnelor.moneymanager.ui.theme.SuccessGreen
import com.belnelor.moneymanager.ui.viewmodel.ReportPeriodFilter

/**
 * Export tools item of the reports list: Excel export, CSV import and PDF report sharing.
 */
internal class ReportsScreenExportToolsItem(
    private val context: Context,
    private val allTransactions: State<List<FinancialTransaction>>,
    private val activeAccounts: State<List<Account>>,
    private val csvImportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val report: State<PeriodSummaryReport>,
    private val selectedPeriod: State<ReportPeriodFilter>
) {
    /**
     * Draws the section header and the button row; itemScope is part of the signature used for
     * list items.
     */
    @Composable
    public operator fun invoke(
        itemScope: LazyItemScope
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "Export & Excel Tools",
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )
            Spacer(
                modifier = Modifier.height(10.dp)
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Each of the three buttons gets weight 1f, so they split the row width equally
                // after the two 8dp gaps.
                val excelModifier = Modifier.weight(1f)
                // The remember keys are the State holders themselves, not their values, so this
                // lambda survives recomposition and still sees current data through .value at
                // click time.
                val onExcelExport = remember(
                    context,
                    allTransactions,
                    activeAccounts
                ) {
                    excelExport@{
                        // The plan check runs before anything else, so a locked user sees the
                        // upgrade message even when there are no transactions.
                        val authState: UserAuthState = AuthManager.authState.value
                        val isAllowed = AdminConfigManager.isFeatureAllowed("excel_export", authState.isPremium)
                        if (!isAllowed) {
                            Toast.makeText(
                                context,
                                "🔒 Excel Export feature is locked for your current plan. Please upgrade to Pro!",
                                Toast.LENGTH_LONG
                            ).show()
                            return@excelExport
                        }
                        val transactions = allTransactions.value
                        // An empty list stops here, before any file is created or shared.
                        if (transactions.isEmpty()) {
                            Toast.makeText(context, "No transactions available to export.", Toast.LENGTH_SHORT).show()
                            return@excelExport
                        }
                        val accounts = activeAccounts.value
                        // The file is built from every transaction, not just those in the selected
                        // period, together with the active accounts read at the same tap.
                        val exportFile = ExcelManager.exportToExcelCsv(context, transactions, accounts)
                        ExcelManager.shareFile(context, exportFile)
                        // The count shown is the size of the exact list that was written to the
                        // file.
                        Toast.makeText(context, "Exported all " + transactions.size + " transactions to Excel", Toast.LENGTH_SHORT).show()
                    }
                }
                Button(
                    onClick = onExcelExport,
                    modifier = excelModifier,
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = SuccessGreen),
                    content = { Text("Export Excel") }
                )
                val importModifier = Modifier.weight(1f)
                // Only the launcher is a key, because the picked Uri goes back to whoever
                // registered the launcher, not to this item.
                val onCsvImport = remember(csvImportLauncher) {
                    {
                        csvImportLauncher.launch("*/*")
                    }
                }
                OutlinedButton(
                    onClick = onCsvImport,
                    modifier = importModifier,
                    shape = RoundedCornerShape(10.dp),
                    content = { Text("Import CSV") }
                )
                val pdfModifier = Modifier.weight(1f)
                // This handler has no plan check and no empty-data check, so every tap writes and
                // shares a file from the current report.
                val onPdfShare = remember(context, report, selectedPeriod) {
                    {
                        // The selected period's title is passed with the report, so the PDF
                        // carries the label of the filter active at tap time.
                        val reportFile = PdfReportManager.exportReportToCache(context, report.value, selectedPeriod.value.title)
                        PdfReportManager.shareReportFile(context, reportFile)
                    }
                }
                OutlinedButton(
                    onClick = onPdfShare,
                    modifier = pdfModifier,
                    shape = RoundedCornerShape(10.dp),
                    content = { Text("Share PDF") }
                )
            }
        }
    }
}
