/*
 * The outcome of a spreadsheet import: rows imported, rows skipped, and one message per problem.
 * errorMessage is set only when nothing was imported, so a partial import reports its counts.
 */
package com.belnelor.moneymanager.export

data class ImportResult(
    val importedCount: Int,
    val skippedCount: Int,
    val errors: List<String>
) {
    val errorMessage: String?
        get() = if (importedCount == 0) errors.firstOrNull() else null
}
