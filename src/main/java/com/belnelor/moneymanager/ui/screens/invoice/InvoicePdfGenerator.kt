/*
 * Draws an invoice onto a single A4 PDF page, writes it into the app cache, and hands it to other
 * apps through a share chooser. generatePdf lays out the header, customer block, item table and
 * summary top-down with one running y coordinate. It returns the written File, which sharePdf then
 * wraps in a FileProvider content URI. Callers therefore run generatePdf first and pass its result
 * to sharePdf.
 */
package com.belnelor.moneymanager.ui.screens.invoice

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import androidx.core.content.FileProvider
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.belnelor.moneymanager.data.local.entity.InvoiceEntity
import com.belnelor.moneymanager.data.local.entity.InvoiceItem
import com.belnelor.moneymanager.domain.FinancialEngine
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Holds no state besides one reused Gson instance, so both methods can be called from any context.
 */
object InvoicePdfGenerator {
    private val gson = Gson()

    fun generatePdf(context: Context, invoice: InvoiceEntity): File {
        val pdfDocument = PdfDocument()
        // 595 x 842 standard A4 size in points
        val pageInfo = PdfDocument.PageInfo.Builder(595, 842, 1).create()
        val page = pdfDocument.startPage(pageInfo)
        val canvas = page.canvas

        val titlePaint = Paint().apply {
            color = Color.rgb(20, 20, 20)
            textSize = 20f
            isFakeBoldText = true
        }
        val subtitlePaint = Paint().apply {
            color = Color.rgb(180, 140, 20) // golden branding accent
            textSize = 10f
            isFakeBoldText = true
        }
        val textPaint = Paint().apply {
            color = Color.rgb(50, 50, 50)
            textSize = 10f
        }
        val boldPaint = Paint().apply {
            color = Color.rgb(20, 20, 20)
            textSize = 10f
            isFakeBoldText = true
        }
        val linePaint = Paint().apply {
            color = Color.rgb(220, 220, 220)
            strokeWidth = 1f
        }
        val headerBgPaint = Paint().apply {
            color = Color.rgb(245, 245, 245)
        }

        // y is the text baseline for the next row; each block draws at y and then advances it by
        // the row height.
        var y = 50f

        // Header
        canvas.drawText("TAX INVOICE / BILL", 40f, y, titlePaint)
        y += 16f
        canvas.drawText("Generated via Money Manager by Lumora Studio • lumora.example", 40f, y, subtitlePaint)
        y += 25f

        // Horizontal line
        canvas.drawLine(40f, y, 555f, y, linePaint)
        y += 20f

        // Customer & Invoice Info (Side by side)
        val leftX = 40f
        val rightX = 350f
        canvas.drawText("Billed To (Customer):", leftX, y, boldPaint)
        canvas.drawText("Invoice Details:", rightX, y, boldPaint)
        y += 16f

        canvas.drawText(invoice.customerName, leftX, y, boldPaint)
        canvas.drawText("Invoice No: ${invoice.invoiceNumber}", rightX, y, textPaint)
        y += 14f
        // A blank phone skips drawing, but y still advances below, so the right-hand column stays
        // aligned whatever customer fields are present.
        if (!invoice.customerPhone.isNullOrBlank()) {
            canvas.drawText("Phone: ${invoice.customerPhone}", leftX, y, textPaint)
        }
        
        // Locale.ENGLISH keeps the month abbreviation in English whatever the device locale is.
        val dateStr = SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).format(Date(invoice.dateMillis))
        canvas.drawText("Date: $dateStr", rightX, y, textPaint)
        y += 14f
        if (!invoice.customerAddress.isNullOrBlank()) {
            canvas.drawText("Address: ${invoice.customerAddress}", leftX, y, textPaint)
        }
        canvas.drawText("Status: ${invoice.status.name}", rightX, y, boldPaint)
        y += 25f

        // Table Header background
        canvas.drawRect(40f, y - 12f, 555f, y + 16f, headerBgPaint)
        canvas.drawLine(40f, y - 12f, 555f, y - 12f, linePaint)
        canvas.drawLine(40f, y + 16f, 555f, y + 16f, linePaint)

        // Table columns
        canvas.drawText("#", 45f, y + 4f, boldPaint)
        canvas.drawText("Item / Description", 80f, y + 4f, boldPaint)
        canvas.drawText("Qty", 340f, y + 4f, boldPaint)
        canvas.drawText("Rate", 410f, y + 4f, boldPaint)
        canvas.drawText("Total (₹)", 490f, y + 4f, boldPaint)
        // Moves the baseline 10pt below the band's bottom edge, so the first item row is drawn at
        // 206.
        y += 26f

        // Parse JSON items
        val type = object : TypeToken<List<InvoiceItem>>() {}.type
        // A null result or malformed itemsJson both become an empty list. The table then has no
        // rows, but the summary totals still print.
        val items: List<InvoiceItem> = try {
            gson.fromJson(invoice.itemsJson, type) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }

        var indexNum = 1
        // Each item takes 18pt. Its unit price and total are stored in paise and formatted by
        // FinancialEngine.formatRupees.
        items.forEach { item ->
            canvas.drawText("$indexNum", 45f, y, textPaint)
            canvas.drawText(item.name, 80f, y, textPaint)
            canvas.drawText("${item.quantity}", 340f, y, textPaint)
            canvas.drawText(FinancialEngine.formatRupees(item.unitPricePaise), 410f, y, textPaint)
            canvas.drawText(FinancialEngine.formatRupees(item.totalPaise), 490f, y, textPaint)
            y += 18f
            indexNum++
        }
        y += 10f
        canvas.drawLine(40f, y, 555f, y, linePaint)
        y += 20f

        // Summary
        val sumLabelX = 350f
        val sumValX = 490f
        canvas.drawText("Subtotal:", sumLabelX, y, textPaint)
        // The summary prints the invoice's stored subtotal, tax and total fields rather than
        // summing the parsed items.
        canvas.drawText(FinancialEngine.formatRupees(invoice.subtotalPaise), sumValX, y, textPaint)
        y += 16f
        // The tax and discount rows appear only when their values are positive, and each one
        // pushes the rows below it down by 16pt.
        if (invoice.taxPercent > 0.0) {
            canvas.drawText("GST/Tax (${invoice.taxPercent}%):", sumLabelX, y, textPaint)
            canvas.drawText(FinancialEngine.formatRupees(invoice.taxAmountPaise), sumValX, y, textPaint)
            y += 16f
        }
        if (invoice.discountPaise > 0L) {
            canvas.drawText("Discount:", sumLabelX, y, textPaint)
            canvas.drawText("-${FinancialEngine.formatRupees(invoice.discountPaise)}", sumValX, y, textPaint)
            y += 16f
        }
        canvas.drawLine(sumLabelX, y, 555f, y, linePaint)
        y += 16f
        canvas.drawText("Grand Total:", sumLabelX, y, boldPaint)
        canvas.drawText(FinancialEngine.formatRupees(invoice.totalAmountPaise), sumValX, y, boldPaint)
        y += 35f

        // Notes & Footer
        if (!invoice.notes.isNullOrBlank()) {
            canvas.drawText("Notes: ${invoice.notes}", 40f, y, textPaint)
            y += 16f
        }
        canvas.drawText("Thank you for your business!", 40f, y, subtitlePaint)

        // The page must be finished before writeTo, and no drawing can happen on it afterwards.
        pdfDocument.finishPage(page)

        // Write the file
        val dir = File(context.cacheDir, "invoices")
        dir.mkdirs()
        val file = File(dir, "${invoice.invoiceNumber}.pdf")
        val fos = FileOutputStream(file)
        pdfDocument.writeTo(fos)
        fos.close()
        pdfDocument.close()

        return file
    }

    fun sharePdf(context: Context, file: File) {
        // The authority must match a FileProvider entry whose paths cover cache/invoices;
        // otherwise getUriForFile throws IllegalArgumentException.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "application/pdf"
            putExtra(Intent.EXTRA_STREAM, uri)
            // The read grant lets the chosen app open the content URI without access to the app's
            // cache directory.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        val chooser = Intent.createChooser(shareIntent, "Share / Print Invoice:")
        // NEW_TASK allows starting the chooser from a non-Activity context such as the application
        // context.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(chooser)
    }
}
