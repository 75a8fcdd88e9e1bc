/*
 * Lists the saved invoices (number, customer, date, total, status) and joins them to the rest of
 * the invoice code: the floating button opens a create dialog whose item rows become InvoiceItem
 * JSON in a new InvoiceEntity saved through viewModel.saveInvoice; each card shares its PDF through
 * InvoicePdfGenerator and deletes through viewModel.deleteInvoice after a confirmation.
 */
package com.belnelor.moneymanager.ui.screens.invoice

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.belnelor.moneymanager.data.local.entity.InvoiceEntity
import com.belnelor.moneymanager.data.local.entity.InvoiceItem
import com.belnelor.moneymanager.data.local.entity.InvoiceStatus
import com.belnelor.moneymanager.domain.FinancialEngine
import com.belnelor.moneymanager.ui.components.BackNavigationIcon
import com.belnelor.moneymanager.ui.i18n.LanguageManager
import com.belnelor.moneymanager.ui.viewmodel.MainViewModel
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * Owns three pieces of screen state: the invoices collected from the view model, the create-dialog
 * flag, and the invoice awaiting delete confirmation. The list, the create dialog and the delete
 * dialog are all driven from that state.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun InvoiceScreen(viewModel: MainViewModel, onNavigateBack: () -> Unit) {
    val invoices by viewModel.allInvoices.collectAsState()
    val context = LocalContext.current
    var showCreateDialog by remember { mutableStateOf(false) }
    // A non-null value shows the delete confirmation for that invoice, and null hides it.
    var invoiceToDelete by remember { mutableStateOf<InvoiceEntity?>(null) }
    // Remembered, so one formatter is reused across recompositions. The pattern gives a two-digit
    // day, an abbreviated English month and a four-digit year.
    val dateFormat = remember { SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(LanguageManager.str("invoices")) },
                navigationIcon = { BackNavigationIcon(onNavigateBack = onNavigateBack) }
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = { showCreateDialog = true }) {
                Icon(Icons.Default.Add, contentDescription = "New Invoice")
            }
        }
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Items are keyed by invoice id so each card follows its invoice when the list
            // changes. LazyColumn requires these keys to be unique.
            items(invoices, key = { it.id }) { invoice ->
                Card(modifier = Modifier.fillMaxWidth()) {
                    Column(modifier = Modifier.padding(14.dp)) {
                        Text(invoice.invoiceNumber, fontWeight = FontWeight.Bold)
                        Text(invoice.customerName)
                        // dateMillis is formatted in the device's default time zone.
                        Text(dateFormat.format(Date(invoice.dateMillis)), style = MaterialTheme.typography.bodySmall)
                        Text("Total: ${FinancialEngine.formatRupees(invoice.totalAmountPaise)}", fontWeight = FontWeight.SemiBold)
                        Text(invoice.status.displayName, style = MaterialTheme.typography.labelSmall)
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                            // Each tap builds the PDF from this invoice and then hands the result
                            // to sharePdf.
                            TextButton(onClick = {
                                InvoicePdfGenerator.sharePdf(context, InvoicePdfGenerator.generatePdf(context, invoice))
                            }) { Text("Share PDF") }
                            // This only marks the invoice; the actual delete happens in the
                            // confirmation dialog below.
                            TextButton(onClick = { invoiceToDelete = invoice }) { Text("Delete") }
                        }
                    }
                }
            }
        }
    }

    // The form state is remembered inside this branch, so it is dropped when the dialog closes and
    // every opening starts blank.
    if (showCreateDialog) {
        // The default number comes from the count when the dialog opens: with 3 invoices it is
        // "INV-4". It stays editable.
        var invoiceNumber by remember { mutableStateOf("INV-${invoices.size + 1}") }
        var customerName by remember { mutableStateOf("") }
        var customerPhone by remember { mutableStateOf("") }
        var customerAddress by remember { mutableStateOf("") }
        // One row per item: description, quantity and price as typed.
        val itemRows = remember { mutableStateListOf(Triple("", "1", "")) }
        var taxPercentStr by remember { mutableStateOf("") }
        var discountStr by remember { mutableStateOf("") }
        // New invoices start as PAID unless another chip is picked.
        var status by remember { mutableStateOf(InvoiceStatus.PAID) }
        var notes by remember { mutableStateOf("") }

        // Dismissing the dialog discards the form without saving.
        AlertDialog(
            onDismissRequest = { showCreateDialog = false },
            title = { Text("New Invoice") },
            text = {
                Column(
                    modifier = Modifier.fillMaxWidth().heightIn(max = 480.dp).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    OutlinedTextField(invoiceNumber, { invoiceNumber = it }, label = { Text("Invoice No") }, singleLine = true)
                    OutlinedTextField(customerName, { customerName = it }, label = { Text("Customer Name") }, singleLine = true)
                    OutlinedTextField(customerPhone, { customerPhone = it }, label = { Text("Phone") }, singleLine = true)
                    OutlinedTextField(customerAddress, { customerAddress = it }, label = { Text("Address") }, singleLine = true)
                    // Triple is immutable, so each edit swaps in a copy at index i. Replacing the
                    // entry in the state list is what triggers the recomposition.
                    itemRows.forEachIndexed { i, row ->
                        Text("Item ${i + 1}", fontWeight = FontWeight.SemiBold)
                        OutlinedTextField(row.first, { itemRows[i] = row.copy(first = it) }, label = { Text("Description") }, singleLine = true)
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            OutlinedTextField(row.second, { itemRows[i] = row.copy(second = it) }, label = { Text("Qty") }, singleLine = true, modifier = Modifier.weight(1f))
                            OutlinedTextField(row.third, { itemRows[i] = row.copy(third = it) }, label = { Text("Price") }, singleLine = true, modifier = Modifier.weight(1f))
                        }
                    }
                    // A new row starts with quantity "1" and empty description and price.
                    TextButton(onClick = { itemRows.add(Triple("", "1", "")) }) { Text("Add Item") }
                    // Tax is a percentage parsed as a Double at save; text that fails to parse
                    // counts as 0.
                    OutlinedTextField(taxPercentStr, { taxPercentStr = it }, label = { Text("Tax %") }, singleLine = true)
                    // The discount is entered in rupees and converted to paise at save.
                    OutlinedTextField(discountStr, { discountStr = it }, label = { Text("Discount") }, singleLine = true)
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // One chip per InvoiceStatus entry; the one equal to status is shown as
                        // selected.
                        InvoiceStatus.entries.forEach { s ->
                            FilterChip(selected = status == s, onClick = { status = s }, label = { Text(s.displayName) })
                        }
                    }
                    OutlinedTextField(notes, { notes = it }, label = { Text("Notes") }, singleLine = true)
                }
            },
            confirmButton = {
                Button(onClick = {
                    // Rows without a description, a positive quantity or a positive price are left out.
                    val items = itemRows.map { InvoiceItem(it.first.trim(), it.second.toDoubleOrNull() ?: 0.0, FinancialEngine.parseRupeesToPaise(it.third)) }
                        .filter { it.name.isNotEmpty() && it.quantity > 0.0 && it.unitPricePaise > 0L }
                    if (customerName.isBlank() || invoiceNumber.isBlank() || items.isEmpty()) {
                        // The dialog stays open with its entries, so the user can correct them.
                        Toast.makeText(context, "Please enter invoice number, customer and at least one item", Toast.LENGTH_SHORT).show()
                    } else {
                        // Example: a subtotal of 10000 paise with 18% tax gives 1800, and a
                        // discount of 500 paise makes the total 10000 + 1800 - 500 = 11300.
                        val subtotal = items.sumOf { it.totalPaise }
                        val taxPercent = taxPercentStr.toDoubleOrNull() ?: 0.0
                        // toLong truncates toward zero, so 12.5% of 999 paise, which is 124.875,
                        // becomes 124.
                        val taxAmount = (subtotal * taxPercent / 100.0).toLong()
                        val discount = FinancialEngine.parseRupeesToPaise(discountStr)
                        // Saved with a fresh random UUID and trimmed text. Blank phone, address
                        // and notes become null, and the kept items are stored as Gson JSON.
                        viewModel.saveInvoice(
                            InvoiceEntity(
                                id = UUID.randomUUID().toString(),
                                invoiceNumber = invoiceNumber.trim(),
                                customerName = customerName.trim(),
                                customerPhone = customerPhone.trim().ifBlank { null },
                                customerAddress = customerAddress.trim().ifBlank { null },
                                itemsJson = Gson().toJson(items),
                                subtotalPaise = subtotal,
                                taxPercent = taxPercent,
                                taxAmountPaise = taxAmount,
                                discountPaise = discount,
                                totalAmountPaise = subtotal + taxAmount - discount,
                                status = status,
                                notes = notes.trim().ifBlank { null }
                            )
                        )
                        // The dialog closes only after a successful save.
                        showCreateDialog = false
                    }
                }) { Text("Save") }
            },
            dismissButton = { TextButton(onClick = { showCreateDialog = false }) { Text("Cancel") } }
        )
    }

    // Deleting or cancelling both clear invoiceToDelete, which removes this dialog.
    invoiceToDelete?.let { invoice ->
        AlertDialog(
            onDismissRequest = { invoiceToDelete = null },
            text = { Text("Delete invoice ${invoice.invoiceNumber}?") },
            confirmButton = {
                Button(onClick = {
                    viewModel.deleteInvoice(invoice)
                    invoiceToDelete = null
                }) { Text("Delete") }
            },
            dismissButton = { TextButton(onClick = { invoiceToDelete = null }) { Text("Cancel") } }
        )
    }
}
