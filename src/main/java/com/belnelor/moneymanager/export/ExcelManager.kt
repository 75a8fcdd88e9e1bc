/*
 * Converts financial transactions to and from spreadsheet files: it writes an Excel-friendly UTF-8
 * CSV into the app cache, shares it with a chooser intent, and imports rows from CSV, TSV,
 * semicolon-separated or .xlsx files into the database. On import, the raw bytes become a list of
 * string rows, either through the quote-aware CSV scanner or the zip-and-XML worksheet reader. The
 * first row's headers are normalized and matched by substring to find each field's column. Each
 * later row is then turned into a FinancialTransaction and inserted; account balances are derived
 * from the transactions, so none is stored here. Dates are formatted and parsed in the Asia/Kolkata zone, so exported
 * and imported values line up.
 */
package com.belnelor.moneymanager.export

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.core.content.FileProvider
import com.belnelor.moneymanager.autodetect.ContactHelper
import com.belnelor.moneymanager.data.local.AppDatabase
import com.belnelor.moneymanager.data.local.entity.TransactionEntity
import com.belnelor.moneymanager.domain.Account
import com.belnelor.moneymanager.domain.FinancialTransaction
import com.belnelor.moneymanager.domain.model.AccountType
import com.belnelor.moneymanager.domain.model.PaymentChannel
import com.belnelor.moneymanager.domain.model.TransactionType
import java.io.File
import java.io.StringReader
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

object ExcelManager {
    /**
     * The Asia/Kolkata zone is shared by the export formatters and by every parser built in
     * parseExcelDateMillis, so a timestamp written out reads back as the same instant.
     */
    private val kolkataTimeZone = TimeZone.getTimeZone("Asia/Kolkata")
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).apply { timeZone = kolkataTimeZone }
    private val timeFormat = SimpleDateFormat("HH:mm:ss", Locale.ENGLISH).apply { timeZone = kolkataTimeZone }

    /**
     * Builds the CSV text with generateExcelCsvContent and writes it as a new file under
     * cacheDir/exports, returning that file for shareFile or other callers.
     */
    fun exportToExcelCsv(
        context: Context,
        transactions: List<FinancialTransaction>,
        accounts: List<Account> = emptyList()
    ): File {
        val csvString = generateExcelCsvContent(transactions, accounts)
        val cachePath = File(context.cacheDir, "exports")
        // mkdirs returns false when the folder already exists, so its result is ignored and the
        // folder is created on first export only.
        cachePath.mkdirs()
        
        // This formatter has no zone set, so the file name uses the device's default zone, unlike
        // the Asia/Kolkata dates inside the file. Two exports within the same second produce the
        // same name, and the second writeText overwrites the first.
        val fileName = "MoneyManager_Transactions_${SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(Date())}.csv"
        val file = File(cachePath, fileName)

        file.writeText(csvString, Charsets.UTF_8)
        return file
    }

    /**
     * Wraps the file in a content URI under the authority "<packageName>.fileprovider", then opens
     * a share chooser for it. Any failure, including getUriForFile rejecting a path outside the
     * provider's configured roots, is only logged, and the caller gets no signal.
     */
    fun shareFile(context: Context, file: File, mimeType: String = "text/csv") {
        try {
            val fileUri: Uri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                file
            )

            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = mimeType
                putExtra(Intent.EXTRA_STREAM, fileUri)
                putExtra(Intent.EXTRA_SUBJECT, file.name)
                putExtra(Intent.EXTRA_TEXT, "Financial Transactions Report exported from Money Manager by Acme Apps (acmeapps.example)")
                // Without this grant, the receiving app could not open the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }

            val chooser = Intent.createChooser(shareIntent, "Open in Excel / Share Report:")
            // NEW_TASK is required when the context is not an Activity, such as an application
            // context.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(chooser)
        } catch (e: Exception) {
            Log.e("ExcelManager", "Error sharing file", e)
        }
    }

    /**
     * Imports transactions from a CSV or .xlsx file URI and inserts them into the database.
     */
    suspend fun importFromCsv(
        context: Context,
        uri: Uri,
        database: AppDatabase
    ): ImportResult = withContext(Dispatchers.IO) {
        var success = 0
        var failed = 0
        val errors = mutableListOf<String>()

        // Errors in this outer block stop the import but keep the success and failure counts
        // reached so far. A final error line is added, and the method still returns ImportResult.
        try {
            val accountDao = database.accountDao()
            // Takes a single snapshot of the accounts from the DAO's flow. Names and ids are
            // matched against this list for every row.
            val existingAccounts = accountDao.getAllAccountsFlow().first().map { it.toDomain() }
            val accountsById = mutableMapOf<String, Account>()
            val accountsByName = mutableMapOf<String, Account>()
            // Both maps use lowercase keys, and names are also trimmed, so "  HDFC Savings" and
            // "hdfc savings" hit the same account. If two accounts share a name, the later one in
            // the list wins.
            existingAccounts.forEach { a ->
                accountsById[a.id.lowercase()] = a
                accountsByName[a.name.trim().lowercase()] = a
            }

            // A file counts as .xlsx if its last path segment ends in ".xlsx" or its MIME type
            // contains "spreadsheetml". Every other file is decoded as UTF-8 text and scanned as
            // delimited rows.
            val docType = context.contentResolver.getType(uri) ?: ""
            val rawName = uri.lastPathSegment?.lowercase().orEmpty()
            val isXlsxByName = rawName.endsWith(".xlsx")
            val isXlsxByType = docType.contains("spreadsheetml", ignoreCase = true)
            val isXlsx = isXlsxByName || isXlsxByType

            // The whole file is read into memory. A null stream ends the import at once with zero
            // counts.
            val inputBytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                ?: return@withContext ImportResult(0, 0, listOf("Could not open file."))

            val parsedRows: List<List<String>>
            if (isXlsx) {
                parsedRows = parseXlsxRows(inputBytes)
                if (parsedRows.isEmpty()) {
                    return@withContext ImportResult(0, 0, listOf("Failed to extract rows from .xlsx file. Make sure it is a valid Excel spreadsheet."))
                }
            } else {
                val text = inputBytes.toString(Charsets.UTF_8)
                parsedRows = parseCsvRows(text)
                if (parsedRows.isEmpty()) {
                    return@withContext ImportResult(0, 0, listOf("CSV file is empty or could not be read."))
                }
            }

            // Row 0 is always the header row. Because blank rows are dropped during parsing, the
            // "Row N" numbers in error messages count only the kept rows, not the file's physical
            // lines.
            val headerRow = parsedRows[0]
            val headers = headerRow.map { cell ->
                normalizeHeader(cell)
            }

            // Each column is the first header containing its keyword, so order matters. Against
            // this class's own export, "type" finds "Type" (column 3) before "Account Type"
            // (column 8), and "payment mode" finds "Payment Mode / Account" (column 7). A missing
            // header gives -1, which cellAt turns into null.
            val idxId = headers.indexOfFirst { it.contains("transaction id") || it == "id" }
            val idxDate = headers.indexOfFirst { it.contains("date") }
            val idxTime = headers.indexOfFirst { it.contains("time") }
            val idxType = headers.indexOfFirst { it.contains("type") }
            val idxAmount = headers.indexOfFirst { it.contains("amount") }
            val idxCategory = headers.indexOfFirst { it.contains("category") }
            // The exact payee header is preferred over the looser merchant match below when
            // filling merchantOrPayee.
            val idxPayeeExact = headers.indexOfFirst { it == "payee" || it == "payee / merchant" || it == "payee/merchant" }
            // Headers containing "account" are excluded so that columns like "Payee Account" are
            // not taken as the merchant name.
            val idxMerchant = headers.indexOfFirst {
                !it.contains("account") && (
                    it.contains("merchant") ||
                        it.contains("payee") ||
                        it.contains("recipient") ||
                        it == "to"
                    )
            }
            val idxIncomeSource = headers.indexOfFirst { it.contains("income source") || it.contains("incomesource") }
            val idxPaymentMode = headers.indexOfFirst {
                it.contains("payment mode") || it.contains("payment mod") || it.contains("payment_mode")
            }
            val idxChannel = headers.indexOfFirst { it.contains("payment channel") }
            val idxBankRef = headers.indexOfFirst { it.contains("reference") || it.contains("bank ref") || it.contains("bankref") }
            val idxDestAccount = headers.indexOfFirst {
                it.contains("destination account") || it.contains("destination asset") ||
                    it.contains("destinationasset") || it.contains("transfer to") ||
                    it.contains("destination")
            }
            val idxDetected = headers.indexOfFirst { it.contains("detected") || it.contains("auto") }
            val idxDescription = headers.indexOfFirst { it.contains("narration") || it.contains("description") || it.contains("remark") || it.contains("particular") }
            val idxNotes = headers.indexOfFirst { it.contains("notes") }
            val idxSender = headers.indexOfFirst { it.contains("sender") }
            val idxExtractedId = headers.indexOfFirst {
                it.contains("extracted transaction id") || it.contains("extracted_transaction_id") ||
                    it.contains("bank transaction id")
            }

            for (rowIndex in 1 until parsedRows.size) {
                try {
                    val tokens = parsedRows[rowIndex]
                    // cellAt returns null both for an unmatched column (-1) and for a short row,
                    // so ragged rows never throw an index error.
                    fun cellAt(idx: Int): String? = if (idx >= 0 && idx < tokens.size) tokens[idx] else null
                    if (tokens.all { it.isNullOrBlank() }) continue

                    val rawDate = cellAt(idxDate)
                    if (rawDate.isNullOrBlank()) {
                        failed++
                        errors.add("Row $rowIndex: Missing Date.")
                        continue
                    }

                    // The time column is optional. When it is blank, or when no combined format
                    // matches, the date alone is parsed and the time is midnight in Asia/Kolkata.
                    val ts = parseExcelDateMillis(rawDate, cellAt(idxTime))
                    // A result of zero or less rejects the row, so any date at or before the 1970
                    // epoch counts as invalid.
                    if (ts == null || ts <= 0) {
                        failed++
                        errors.add("Row $rowIndex: Invalid date '$rawDate'.")
                        continue
                    }

                    // The type text is parsed first. A blank or unknown type falls back to the
                    // amount's sign: "+250" gives INCOME, and anything else gives EXPENSE.
                    val type = parseTransactionType(cellAt(idxType), cellAt(idxAmount))
                    val category = cellAt(idxCategory)

                    var outAccount: Account? = null
                    // Looks for an account-id column ("account id" but not "transaction id"). It
                    // is recomputed for every row, but the headers do not change, so the result is
                    // the same each time.
                    val idxAccountId = headers.indexOfFirst {
                        it.contains("account") && it.contains("id") && !it.contains("transaction")
                    }
                    if (idxAccountId >= 0) {
                        outAccount = accountsById[cellAt(idxAccountId)?.trim()?.lowercase()]
                    }
                    // The source account is resolved in order: id column, a header exactly
                    // "account", the payment-mode column read as an account name, then the first
                    // account. It stays null only if no accounts exist.
                    if (outAccount == null) {
                        outAccount = accountsByName[
                            cellAt(headers.indexOfFirst { it == "account" })?.trim()?.lowercase()
                        ]
                    }
                    if (outAccount == null && idxPaymentMode >= 0) {
                        outAccount = accountsByName[
                            cellAt(idxPaymentMode)?.trim()?.lowercase()
                        ]
                    }
                    if (outAccount == null) {
                        outAccount = existingAccounts.firstOrNull()
                    }

                    var toAccount: Account? = null
                    // The destination account is read only for transfer, card payment and loan
                    // repayment rows.
                    // It is matched by id first, then by name, and stays null if neither matches.
                    if (type == TransactionType.TRANSFER || type == TransactionType.CREDIT_CARD_PAYMENT || type == TransactionType.LOAN_REPAYMENT) {
                        val toRaw = cellAt(idxDestAccount)
                        if (!toRaw.isNullOrBlank()) {
                            toAccount = accountsById[toRaw.trim().lowercase()] ?: accountsByName[toRaw.trim().lowercase()]
                        }
                    }

                    val bankRef = cellAt(idxBankRef) ?: ""
                    val ext = cellAt(idxExtractedId)?.trim().orEmpty()
                    val sender = cellAt(idxSender)?.trim().orEmpty()

                    // A blank or missing id gets a random UUID, so re-importing a file without ids
                    // creates new records each time.
                    val txId = cellAt(idxId)?.trim()?.takeIf { it.isNotEmpty() } ?: java.util.UUID.randomUUID().toString()

                    // The sign is stripped here, so direction comes only from the type. Example:
                    // "-₹1,234.50" loses "-" and "₹", becomes 1234.50, and gives 123450 paise.
                    // Unparseable text gives 0, which the check below rejects.
                    val paiseAmount = (cellAt(idxAmount) ?: "0").trim()
                        .removePrefix("+")
                        .removePrefix("-")
                        .removePrefix("₹")
                        .replace(",", "")
                        .trim()
                        .toDoubleOrNull()
                        ?.let { Math.round(it * 100.0) } ?: 0L


                    if (paiseAmount <= 0) {
                        failed++
                        errors.add("Row $rowIndex: Invalid amount.")
                        continue
                    }

                    // Columns that are missing fall back: the reference to the extracted bank
                    // transaction id, and notes to the description unless it starts with
                    // "EmailRef: ".
                    val transaction = FinancialTransaction(
                        id = txId,
                        type = type,
                        amountPaise = paiseAmount,
                        dateMillis = ts,
                        categoryName = category?.trim(),
                        incomeSourceName = cellAt(idxIncomeSource)?.trim()?.takeIf { it.isNotEmpty() },
                        accountId = outAccount?.id ?: "",
                        toAccountId = toAccount?.id,
                        bankReferenceNumber = bankRef.ifEmpty { ext },
                        merchantOrPayee = cellAt(idxPayeeExact)?.trim()?.takeIf { it.isNotEmpty() }
                            ?: cellAt(idxMerchant)?.trim()?.takeIf { it.isNotEmpty() },
                        paymentChannel = parsePaymentChannel(cellAt(idxChannel)?.takeIf { it.isNotBlank() } ?: cellAt(idxPaymentMode), outAccount?.accountType),
                        sourceAppPackage = sender.ifEmpty { null },
                        notes = cellAt(idxNotes)?.trim()?.takeIf { it.isNotEmpty() }
                            ?: cellAt(idxDescription)?.trim()?.takeIf { it.isNotEmpty() && !it.startsWith("EmailRef: ", ignoreCase = true) },
                        isAutoDetected = cellAt(idxDetected)?.lowercase() == "yes" || cellAt(idxDetected)?.lowercase() == "true",
                        createdAt = System.currentTimeMillis()
                    )

                    database.transactionDao().insertTransaction(TransactionEntity.fromDomain(transaction))
                    success++
                } catch (e: Exception) {
                    // A throw in one row counts that row as failed and moves on to the next row.
                    failed++
                    errors.add("Row $rowIndex: ${e.localizedMessage ?: e.message ?: "Failed to insert"}")
                }
            }
        } catch (e: Exception) {
            errors.add("File parsing failed: ${e.localizedMessage ?: e.message}")
        }

        ImportResult(success, failed, errors)
    }

    /**
     * Writes a UTF-8 BOM, a fixed 15-column header, then one line per transaction in list order.
     * Account ids are turned into names where the given accounts list has them.
     */
    internal fun generateExcelCsvContent(
        transactions: List<FinancialTransaction>,
        accounts: List<Account> = emptyList()
    ): String {
        // If two accounts share an id, the last one in the list wins.
        val accountsById = accounts.associateBy { it.id }
        val sb = StringBuilder()
        
        // Excel Header with UTF-8 BOM marker
        sb.append("\uFEFF")
        sb.append("Transaction ID,Date,Time,Type,Amount (INR),Category,Income Source,Payment Mode / Account,Account Type,Destination Account,Payment Channel,Merchant / Payee,Reference Number,Notes,Auto Detected\n")

        transactions.forEach { transaction ->
            val date = Date(transaction.dateMillis)
            // Amounts are always positive rupees with two decimals, such as 123450 paise becoming
            // "1234.50". The sign lives only in the Type column, which is how importFromCsv reads
            // it back.
            val amountRupees = transaction.amountPaise / 100.0
            
            val originAccount = accountsById[transaction.accountId]
            val destAccount = transaction.toAccountId?.let { accountsById[it] }

            // The payee cell holds ContactHelper's display label for the stored merchant and type,
            // not the raw stored value.
            val cleanedPayee = ContactHelper
                .cleanTransactionDisplayLabel(
                    transaction.merchantOrPayee,
                    transaction.type
                )
                .orEmpty()

            val row = listOf(
                escapeCsv(transaction.id),
                dateFormat.format(date),
                timeFormat.format(date),
                escapeCsv(transaction.type.displayName),
                String.format(Locale.ENGLISH, "%.2f", amountRupees),
                escapeCsv(transaction.categoryName ?: ""),
                escapeCsv(transaction.incomeSourceName ?: ""),
                escapeCsv(originAccount?.name ?: transaction.accountId),
                escapeCsv(originAccount?.accountType?.displayName ?: ""),
                escapeCsv(destAccount?.name ?: transaction.toAccountId ?: ""),
                escapeCsv(transaction.paymentChannel.displayName),
                escapeCsv(cleanedPayee),
                escapeCsv(transaction.bankReferenceNumber ?: ""),
                escapeCsv(transaction.notes ?: ""),
                if (transaction.isAutoDetected) "Yes" else "No"
            ).joinToString(",")

            sb.append(row).append("\n")
        }

        return sb.toString()
    }

    /**
     * Only values containing a comma, quote, CR or LF are quoted, with inner quotes doubled. For
     * example, say "hi", ok becomes "say ""hi"", ok".
     */
    private fun escapeCsv(value: String): String {
        if (value.contains(",") || value.contains("\"") || value.contains("\n") || value.contains("\r")) {
            return "\"${value.replace("\"", "\"\"")}\""
        }
        return value
    }

    private fun normalizeHeader(value: String): String {
        return value
            .replace("\uFEFF", "")
            .trim()
            .lowercase()
            .replace(Regex("\\s+"), " ")
    }

    /**
     * The delimiter is chosen from the first non-blank line. A tab wins only if it outnumbers both
     * commas and semicolons, and a semicolon wins only if it outnumbers commas. For example,
     * "a;b;c" has 2 semicolons and 0 commas, so ';' is used.
     */
    internal fun parseCsvRows(rawText: String): List<List<String>> {
        val text = rawText.removePrefix("\uFEFF")
        val firstLine = text.lineSequence().firstOrNull { it.isNotBlank() } ?: return emptyList()
        val delimiter = when {
            firstLine.count { it == '\t' } > firstLine.count { it == ',' } &&
                firstLine.count { it == '\t' } > firstLine.count { it == ';' } -> '\t'
            firstLine.count { it == ';' } > firstLine.count { it == ',' } -> ';'
            else -> ','
        }

        val rows = mutableListOf<List<String>>()
        var row = mutableListOf<String>()
        val cell = StringBuilder()
        var inQuotes = false
        var i = 0
        // A one-pass state machine: delimiters and line breaks split cells only outside quotes, so
        // quoted cells may hold commas and newlines. Every cell is trimmed.
        while (i < text.length) {
            val ch = text[i]
            when {
                ch == '"' -> {
                    // Inside quotes, "" stands for one literal quote, and the second quote is
                    // skipped.
                    if (inQuotes && i + 1 < text.length && text[i + 1] == '"') {
                        cell.append('"')
                        i++
                    } else {
                        inQuotes = !inQuotes
                    }
                }
                ch == delimiter && !inQuotes -> {
                    row.add(cell.toString().trim())
                    cell.clear()
                }
                (ch == '\n' || ch == '\r') && !inQuotes -> {
                    // CRLF is consumed as a single break, so Windows files do not produce an extra
                    // empty row.
                    if (ch == '\r' && i + 1 < text.length && text[i + 1] == '\n') i++
                    row.add(cell.toString().trim())
                    cell.clear()
                    // Rows whose cells are all empty are dropped, which includes blank lines.
                    if (row.any { it.isNotEmpty() }) rows.add(row)
                    row = mutableListOf()
                }
                else -> cell.append(ch)
            }
            i++
        }
        // This flushes the last row when the text does not end with a line break.
        if (cell.isNotEmpty() || row.isNotEmpty()) {
            row.add(cell.toString().trim())
            if (row.any { it.isNotEmpty() }) rows.add(row)
        }
        return rows
    }

    /**
     * Reads the zip entries, keeping the shared-strings table and one worksheet. It returns no
     * rows if the workbook has no worksheet XML.
     */
    private fun parseXlsxRows(zipBytes: ByteArray): List<List<String>> {
        var sharedStringsXml: String? = null
        var firstSheetXml: String? = null
        ZipInputStream(zipBytes.inputStream()).use { zis ->
            var entry = zis.nextEntry
            while (entry != null) {
                when {
                    entry.name == "xl/sharedStrings.xml" ->
                        sharedStringsXml = zis.readBytes().toString(Charsets.UTF_8)
                    entry.name == "xl/worksheets/sheet1.xml" ->
                        firstSheetXml = zis.readBytes().toString(Charsets.UTF_8)
                    // Any other sheetN.xml is kept only if none was kept yet. A later sheet1.xml
                    // still overwrites it through the branch above, so sheet1 is preferred
                    // whatever the entry order.
                    firstSheetXml == null && entry.name.startsWith("xl/worksheets/sheet") && entry.name.endsWith(".xml") ->
                        firstSheetXml = zis.readBytes().toString(Charsets.UTF_8)
                }
                zis.closeEntry()
                entry = zis.nextEntry
            }
        }
        // Without sharedStrings.xml, shared-string cells keep their raw index number as text.
        val sheetXml = firstSheetXml ?: return emptyList()
        val sharedStrings = sharedStringsXml?.let { parseSharedStringsXml(it) } ?: emptyList()
        return parseWorksheetXml(sheetXml, sharedStrings)
    }

    /**
     * Builds the shared-string table in document order, so a list index equals the number stored
     * in a cell of type "s".
     */
    private fun parseSharedStringsXml(xml: String): List<String> {
        val strings = mutableListOf<String>()
        val factory = XmlPullParserFactory.newInstance()
        val parser = factory.newPullParser()
        parser.setInput(StringReader(xml))
        var inSi = false
        var inT = false
        val current = StringBuilder()
        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            when (event) {
                XmlPullParser.START_TAG -> when (parser.name) {
                    "si" -> { inSi = true; current.clear() }
                    "t" -> if (inSi) inT = true
                }
                // Text from several <t> runs inside one <si> (rich text) is concatenated into a
                // single string.
                XmlPullParser.TEXT -> if (inSi && inT) current.append(parser.text)
                XmlPullParser.END_TAG -> when (parser.name) {
                    "t" -> inT = false
                    "si" -> {
                        strings.add(current.toString())
                        inSi = false
                    }
                }
            }
            event = parser.next()
        }
        return strings
    }

    /**
     * Builds rows from <row>/<c> elements. The text of <v>, or of an inline <t>, becomes the cell
     * value, placed at the column given by the cell's reference.
     */
    private fun parseWorksheetXml(xml: String, sharedStrings: List<String>): List<List<String>> {
        val rows = mutableListOf<List<String>>()
        val factory = XmlPullParserFactory.newInstance()
        val parser = factory.newPullParser()
        parser.setInput(StringReader(xml))

        var currentRow = mutableListOf<String>()
        var inRow = false
        var cellColIndex = 0
        var cellType: String? = null
        var inValue = false
        val valueBuilder = StringBuilder()

        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            when (event) {
                XmlPullParser.START_TAG -> when (parser.name) {
                    "row" -> {
                        inRow = true
                        currentRow = mutableListOf()
                    }
                    "c" -> if (inRow) {
                        // The cell's "r" attribute (such as "C2") sets the column, so cells the
                        // file skips are padded with "" below. Without a reference, the cell goes
                        // after the last one added.
                        cellColIndex = colRefToIndex(currentRow, parser.getAttributeValue(null, "r"))
                        cellType = parser.getAttributeValue(null, "t")
                        valueBuilder.clear()
                    }
                    "v", "t" -> if (inRow) inValue = true
                }
                XmlPullParser.TEXT -> if (inRow && inValue) valueBuilder.append(parser.text)
                XmlPullParser.END_TAG -> when (parser.name) {
                    "v", "t" -> inValue = false
                    "c" -> if (inRow) {
                        val raw = valueBuilder.toString().trim()
                        // For a cell of type "s", the value is an index into sharedStrings. For
                        // example, <v>4</v> gives sharedStrings[4]. An out-of-range or non-numeric
                        // index keeps the raw text.
                        val resolved = when (cellType) {
                            "s" -> raw.toIntOrNull()?.let { idx -> sharedStrings.getOrNull(idx) ?: raw } ?: raw
                            else -> raw
                        }
                        // The row is padded up to the cell's column, so values stay under their
                        // headers even when earlier cells are missing.
                        while (currentRow.size <= cellColIndex) currentRow.add("")
                        currentRow[cellColIndex] = resolved.trim()
                    }
                    "row" -> {
                        // Rows with no non-blank cell are skipped, as in parseCsvRows.
                        if (currentRow.any { it.isNotBlank() }) rows.add(currentRow)
                        inRow = false
                    }
                }
            }
            event = parser.next()
        }
        return rows
    }

    /**
     * Converts the letters of a cell reference to a zero-based column in base 26. For "AB12": A
     * gives 1, then 1*26 + 2 = 28, so the index is 27.
     */
    private fun colRefToIndex(row: List<String>, ref: String?): Int {
        if (ref.isNullOrBlank()) return row.size
        val letters = ref.takeWhile { it.isLetter() }.uppercase()
        if (letters.isEmpty()) return row.size
        var idx = 0
        for (ch in letters) idx = idx * 26 + (ch - 'A' + 1)
        return idx - 1
    }

    /**
     * Matches the enum name or displayName exactly (ignoring case) first, so values written by the
     * export read back unchanged. After that, keyword matching is used.
     */
    private fun parseTransactionTypeOrNull(rawType: String?): TransactionType? {
        val clean = rawType?.trim().orEmpty()
        if (clean.isBlank()) return null

        TransactionType.values().firstOrNull { type ->
            type.name.equals(clean, ignoreCase = true) ||
                type.displayName.equals(clean, ignoreCase = true)
        }?.let { return it }

        val lower = clean.lowercase()
        // Order matters: "credit card payment" is tested before "credit card", which is tested
        // before plain "credit". For example, "cc pay" gives CREDIT_CARD_PAYMENT, and "salary
        // credit" gives INCOME.
        return when {
            lower.contains("credit card payment") ||
                lower.contains("bill payment") ||
                lower.contains("cc pay") -> TransactionType.CREDIT_CARD_PAYMENT
            lower.contains("credit card") ||
                lower.contains("card purchase") -> TransactionType.CREDIT_CARD_PURCHASE
            lower.contains("loan borrow") ||
                lower.contains("borrowed") -> TransactionType.LOAN_BORROW
            lower.contains("loan") &&
                lower.contains("repay") -> TransactionType.LOAN_REPAYMENT
            lower.contains("transfer") -> TransactionType.TRANSFER
            lower.contains("refund") -> TransactionType.REFUND
            lower.contains("reversal") -> TransactionType.REVERSAL
            lower.contains("adjust") -> TransactionType.ADJUSTMENT
            // "cr" and "dr" match anywhere in the text, so any remaining type containing those
            // letters becomes INCOME or EXPENSE.
            lower.contains("income") ||
                lower.contains("credit") ||
                lower.contains("cr") -> TransactionType.INCOME
            lower.contains("expense") ||
                lower.contains("debit") ||
                lower.contains("dr") -> TransactionType.EXPENSE
            else -> null
        }
    }

    /**
     * Returns a type in every case. When the type text gives nothing, a leading "+" on the amount
     * means INCOME, and anything else means EXPENSE.
     */
    private fun parseTransactionType(rawType: String?, rawAmount: String?): TransactionType {
        return parseTransactionTypeOrNull(rawType)
            ?: if (rawAmount?.trim()?.startsWith("+") == true) TransactionType.INCOME else TransactionType.EXPENSE
    }

    /**
     * Returns an enum whose name or displayName matches the text. Otherwise it searches the type
     * text plus the account name for keywords, and BANK is the default.
     */
    private fun parseAccountType(rawType: String?, accountName: String?): AccountType {
        val clean = rawType?.trim().orEmpty()
        if (clean.isNotBlank()) {
            AccountType.values().firstOrNull { typeEnum ->
                typeEnum.name.equals(clean, ignoreCase = true) ||
                        typeEnum.displayName.equals(clean, ignoreCase = true)
            }?.let { return it }
        }

        // A null account name is added as the text "null". Any "card" wins over "cash", so "cash
        // card" gives CREDIT_CARD.
        val lower = (clean + " " + accountName).lowercase()
        return when {
            lower.contains("credit card") || lower.contains("card") -> AccountType.CREDIT_CARD
            lower.contains("cash") -> AccountType.CASH
            lower.contains("saving") -> AccountType.SAVINGS
            lower.contains("wallet") || lower.contains("paytm") -> AccountType.WALLET
            lower.contains("upi") -> AccountType.UPI_CHANNEL
            else -> AccountType.BANK
        }
    }

    /**
     * Non-blank text that matches no enum falls back to keywords, in the order upi, card,
     * bank/neft/imps, wallet, cash. For example, "NEFT out" gives BANK_TRANSFER, and unknown text
     * gives OTHER.
     */
    private fun parsePaymentChannel(rawChannel: String?, accountType: AccountType?): PaymentChannel {
        val clean = rawChannel?.trim().orEmpty()
        if (clean.isNotBlank()) {
            PaymentChannel.values().firstOrNull { channel ->
                channel.name.equals(clean, ignoreCase = true) ||
                    channel.displayName.equals(clean, ignoreCase = true)
            }?.let { return it }

            val lower = clean.lowercase()
            return when {
                lower.contains("upi") -> PaymentChannel.UPI
                lower.contains("card") -> PaymentChannel.CARD
                lower.contains("bank") ||
                    lower.contains("neft") ||
                    lower.contains("imps") -> PaymentChannel.BANK_TRANSFER
                lower.contains("wallet") -> PaymentChannel.WALLET
                lower.contains("cash") -> PaymentChannel.CASH
                else -> PaymentChannel.OTHER
            }
        }

        // When the channel cell is blank, the channel comes from the account type. BANK and
        // SAVINGS map to UPI, and a null account type gives CASH.
        return when (accountType) {
            AccountType.CASH -> PaymentChannel.CASH
            AccountType.CREDIT_CARD -> PaymentChannel.CARD
            AccountType.BANK, AccountType.SAVINGS -> PaymentChannel.UPI
            AccountType.WALLET -> PaymentChannel.WALLET
            AccountType.UPI_CHANNEL -> PaymentChannel.UPI
            else -> PaymentChannel.CASH
        }
    }

    /**
     * Tries three routes in order: the date and time joined by a space against the combined
     * formats, then the date alone against the date-only formats, then a numeric Excel serial. The
     * first success wins, and it returns null if all fail.
     */
    internal fun parseExcelDateMillis(rawDate: String?, rawTime: String? = null): Long? {
        val dStr = rawDate?.trim().orEmpty()
        if (dStr.isBlank()) return null

        val combinedFormats = listOf(
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd HH:mm",
            "dd/MM/yyyy HH:mm:ss",
            "dd-MM-yyyy HH:mm:ss",
            "dd MMM yyyy hh:mm a",
            "dd-MMM-yyyy HH:mm:ss"
        )

        // SimpleDateFormat.parse(String) ignores trailing text after a match, so a date-only
        // format below can still accept a string that carries a time.
        val combined = if (rawTime.isNullOrBlank() == false) "$dStr ${rawTime.trim()}" else null
        if (combined != null) {
            for (fmt in combinedFormats) {
                try {
                    val sdf = SimpleDateFormat(fmt, Locale.ENGLISH).apply {
                        timeZone = kolkataTimeZone
                        isLenient = false
                    }
                    val d = sdf.parse(combined)
                    if (d != null) return d.time
                } catch (_: Exception) { }
            }
        }

        // Day-first "dd/MM/yyyy" comes before "MM/dd/yyyy", so "03/04/2024" is read as 3 April.
        // Month-first parsing is reached only when the day-first reading fails non-lenient checks,
        // such as "12/25/2024".
        val dateOnlyFormats = listOf(
            "yyyy-MM-dd",
            "dd/MM/yyyy",
            "dd-MM-yyyy",
            "dd MMM yyyy",
            "dd-MMM-yyyy",
            "dd-MMM-yy",
            "MM/dd/yyyy",
            "yyyy/MM/dd",
            "dd.MM.yyyy"
        )

        for (fmt in dateOnlyFormats) {
            try {
                val sdf = SimpleDateFormat(fmt, Locale.ENGLISH).apply {
                    timeZone = kolkataTimeZone
                    isLenient = false
                }
                val d = sdf.parse(dStr)
                if (d != null) return d.time
            } catch (_: Exception) { }
        }

        // Excel serial day number, counted from the 1899-12-30 epoch
        dStr.toDoubleOrNull()?.let { serial ->
            if (serial in 20000.0..80000.0) {
                // The fraction of the serial gives the time of day. For example, 45000.5 adds
                // 45000.5 × 86,400,000 = 3,888,043,200,000 ms to the base, which is noon in UTC
                // terms.
                val epochBaseMillis = -2209161600000L
                return epochBaseMillis + (serial * 86_400_000.0).toLong()
            }
        }

        // A null result is reported by importFromCsv as "Invalid date" for that row.
        return null
    }
}
