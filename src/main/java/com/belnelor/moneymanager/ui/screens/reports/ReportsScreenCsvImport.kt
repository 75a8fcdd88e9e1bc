/*
 * Runs a CSV transaction import against the app database and shows the outcome in a long toast:
 * either the error or the imported and skipped counts.
 */
package com.belnelor.moneymanager.ui.screens.reports

import android.content.Context
import android.net.Uri
import com.belnelor.moneymanager.data.local.AppDatabase
import com.belnelor.moneymanager.export.ExcelManager

/** Imports transactions from the CSV file at [uri] and reports the outcome in a toast. */
suspend fun importCsvAndShowResult(context: Context, uri: Uri) {
    val db = AppDatabase.getDatabase(context)
    val result = ExcelManager.importFromCsv(context, uri, db)
    // A non-null error message always wins, so the counts are never shown alongside an error.
    if (result.errorMessage != null) {
        android.widget.Toast.makeText(
            context, "Import error: ${result.errorMessage}", android.widget.Toast.LENGTH_LONG
        ).show()
    } else {
        // For example, 10 imported and 2 skipped rows give "Imported 10 transactions successfully
        // (2 skipped)".
        android.widget.Toast.makeText(
            context,
            "Imported ${result.importedCount} transactions successfully (${result.skippedCount} skipped)",
            android.widget.Toast.LENGTH_LONG
        ).show()
    }
}
