/*
 * Builds a plain-text period statement from a PeriodSummaryReport, writes it to a file in the app
 * cache and offers it through the system share chooser. generateTextStatement produces the text,
 * exportReportToCache calls it and returns the written File, and shareReportFile exposes that File
 * through a FileProvider content URI. One shared formatter supplies the generation timestamp.
 */
package com.belnelor.moneymanager.export

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.FileProvider
import com.belnelor.moneymanager.domain.FinancialEngine
import com.belnelor.moneymanager.domain.PeriodSummaryReport
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object PdfReportManager {

    /**
     * Timestamps are always rendered in this fixed zone whatever the device zone is, which is why
     * the header labels the time with the zone name.
     */
    private val kolkataTimeZone = TimeZone.getTimeZone("Asia/Kolkata")
    private val dateFormat = SimpleDateFormat("dd MMM yyyy, HH:mm", Locale.ENGLISH).apply {
        timeZone = kolkataTimeZone
    }

    /**
     * Returns one string: a header with the period title and current time, six summary totals,
     * then category, income-source and payment-channel breakdowns, with every paise amount
     * formatted through FinancialEngine.formatRupees.
     */
    fun generateTextStatement(report: PeriodSummaryReport, periodTitle: String): String {
        val now = dateFormat.format(Date())
        return buildString {
            append("====================================================\n")
            append("             MONEY MANAGER BY KALVERON              \n")
            append("           Developed by kalveron.example            \n")
            append("====================================================\n")
            append("Period: $periodTitle\n")
            append("Generated on: $now (Asia/Kolkata)\n\n")
            
            append("--- FINANCIAL SUMMARY ---\n")
            append("Total Income:               ${FinancialEngine.formatRupees(report.totalIncomePaise)}\n")
            append("Total Expenses:             ${FinancialEngine.formatRupees(report.totalExpensePaise)}\n")
            append("Net Savings:                ${FinancialEngine.formatRupees(report.netSavingsPaise)}\n")
            append("Total Transfers:            ${FinancialEngine.formatRupees(report.totalTransfersPaise)}\n")
            append("Credit Card Repayments:     ${FinancialEngine.formatRupees(report.totalCreditCardRepaymentsPaise)}\n")
            append("Loan Principal Repayments:  ${FinancialEngine.formatRupees(report.totalLoanPrincipalRepaymentsPaise)}\n\n")

            append("--- EXPENSE BY CATEGORY ---\n")
            // An empty map prints a placeholder line instead of leaving the section blank.
            if (report.expenseByCategory.isEmpty()) {
                append("No categorized expenses in this period.\n")
            } else {
                for ((category, amountPaise) in report.expenseByCategory) {
                    // Left-aligns the label in a 25-character column so the colons line up, e.g.
                    // "Food" gets 21 trailing spaces before " : ". Longer labels are not cut and
                    // push the colon right. Locale.ENGLISH keeps the output independent of the
                    // device locale.
                    append(String.format(Locale.ENGLISH, "%-25s : %s\n", category, FinancialEngine.formatRupees(amountPaise)))
                }
            }
            append("\n")

            append("--- INCOME BY SOURCE ---\n")
            if (report.incomeBySource.isEmpty()) {
                append("No income recorded in this period.\n")
            } else {
                for ((source, amountPaise) in report.incomeBySource) {
                    append(String.format(Locale.ENGLISH, "%-25s : %s\n", source, FinancialEngine.formatRupees(amountPaise)))
                }
            }
            append("\n")

            append("--- SPENDING BY PAYMENT CHANNEL ---\n")
            // Channels are labelled by displayName, and an empty map leaves only the heading.
            for ((channel, amountPaise) in report.spendingByChannel) {
                append(String.format(Locale.ENGLISH, "%-25s : %s\n", channel.displayName, FinancialEngine.formatRupees(amountPaise)))
            }
            append("\n====================================================\n")
            append("Money Manager by Kalveron • Secure • Accurate • Local\n")
        }
    }

    /**
     * Writes the statement under cache/exports and returns the file for shareReportFile. Write
     * failures propagate to the caller.
     */
    fun exportReportToCache(context: Context, report: PeriodSummaryReport, periodTitle: String): File {
        val statement = generateTextStatement(report, periodTitle)
        // The mkdirs result is ignored, so an existing directory is fine. If creation fails,
        // writeText below throws.
        val exportDir = File(context.cacheDir, "exports").apply { mkdirs() }
        // The millisecond timestamp gives each export its own name, so earlier exports are not
        // overwritten.
        val file = File(exportDir, "Kalveron_Financial_Report_${System.currentTimeMillis()}.txt")
        // Kotlin's writeText encodes as UTF-8, so the bullet characters in the footer survive.
        file.writeText(statement)
        return file
    }

    /**
     * Any failure here, including no activity able to handle the chooser, is logged and swallowed,
     * so callers get no error signal.
     */
    fun shareReportFile(context: Context, file: File) {
        try {
            // The authority must match a FileProvider declared as packageName plus
            // ".fileprovider". getUriForFile throws IllegalArgumentException if the file is
            // outside that provider's configured paths.
            val contentUri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                file
            )

            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_STREAM, contentUri)
                putExtra(Intent.EXTRA_SUBJECT, file.name)
                putExtra(Intent.EXTRA_TEXT, "Financial Statement from Money Manager by Kalveron")
                // Grants the receiving app temporary read access to the content URI. Without it,
                // the recipient cannot open the file.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }

            val chooser = Intent.createChooser(shareIntent, "Share or View Statement:")
            // Required because startActivity from a non-Activity context, such as the application
            // context, needs a new task.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(chooser)
        } catch (e: Exception) {
            Log.e("PdfReportManager", "Error sharing report", e)
        }
    }
}
