/*
 * Collects an expense (amount, expense category, paying account or card, notes) and hands it to
 * MainViewModel.addExpense, then navigates back; the same form as AddIncomeScreen. The category
 * list is the active EXPENSE categories, with "+" to create one; the payment modes are all active
 * accounts, credit cards included (the repository records a card spend as a card purchase).
 */
package com.belnelor.moneymanager.ui.screens.add_transaction

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.belnelor.moneymanager.domain.FinancialEngine
import com.belnelor.moneymanager.domain.model.CategoryType
import com.belnelor.moneymanager.ui.components.BackNavigationIcon
import com.belnelor.moneymanager.ui.i18n.LanguageManager
import com.belnelor.moneymanager.ui.theme.ExpenseRed
import com.belnelor.moneymanager.ui.theme.ZestGoldPrimary
import com.belnelor.moneymanager.ui.viewmodel.MainViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Save checks in order: first the amount, then category and account. Only when both checks pass
 * does it call addExpense, show a toast and call onBack; a failed check shows a toast and keeps
 * the form as it was.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddExpenseScreen(
    viewModel: MainViewModel,
    onBack: () -> Unit
) {
    // Kept as a State: PaymentModeDropdownContent reads the list through it.
    val accounts = viewModel.activeAccounts.collectAsState()
    // activeCategories holds every type; the EXPENSE filter below is applied again on each
    // recomposition.
    val allCategories by viewModel.activeCategories.collectAsState()
    val context = LocalContext.current

    // Form values live in remember, so they survive recomposition and are lost when the screen
    // leaves composition.
    var amountStr by remember { mutableStateOf("") }
    var notes by remember { mutableStateOf("") }
    // Null means nothing chosen yet; the default effect below fills it.
    var selectedCategoryId by remember { mutableStateOf<String?>(null) }
    // An empty id means no account chosen yet. It is kept as a plain MutableState so
    // PaymentModeDropdownContent can write the selection.
    val selectedAccountId = remember { mutableStateOf("") }
    var categoryExpanded by remember { mutableStateOf(false) }
    // Passed as a state so PaymentModeDropdownContent can close the menu itself.
    val paymentModeExpanded = remember { mutableStateOf(false) }
    var showAddCategoryDialog by remember { mutableStateOf(false) }

    val categories = allCategories.filter { it.type == CategoryType.EXPENSE }
    // Like AddIncomeScreen, the first entries are selected by default, never over a user's choice.
    LaunchedEffect(categories) {
        // Categories that load after the first frame restart the effect, and the first one is
        // picked then. If the chosen category later leaves the list, the stale id stays,
        // selectedCategory turns null and Save shows the selection toast.
        if (selectedCategoryId == null && categories.isNotEmpty()) selectedCategoryId = categories.first().id
    }
    LaunchedEffect(accounts.value) {
        // The same rule for accounts, read through the State: only an empty id is filled, with the
        // first active account.
        if (selectedAccountId.value.isEmpty() && accounts.value.isNotEmpty()) selectedAccountId.value = accounts.value.first().id
    }
    // Both lookups give null when the stored id matches nothing in the current lists, which is the
    // case the Save checks catch.
    val selectedCategory = categories.find { it.id == selectedCategoryId }
    val selectedAccount = accounts.value.find { it.id == selectedAccountId.value }
    // The time is formatted once, at first composition, and is only displayed; addExpense is
    // called without a date.
    val currentFormattedDate = remember { SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.ENGLISH).format(Date()) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(LanguageManager.str("add_expense")) },
                navigationIcon = { BackNavigationIcon(onBack) }
            )
        }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(horizontal = 16.dp)
                .verticalScroll(rememberScrollState())
        ) {
            Spacer(modifier = Modifier.height(10.dp))
            // The amount stays free text, with no input filter, until Save parses it.
            OutlinedTextField(
                value = amountStr,
                onValueChange = { amountStr = it },
                modifier = Modifier.fillMaxWidth(),
                label = { amountLabel() },
                placeholder = { amountPlaceholder() },
                singleLine = true,
                shape = RoundedCornerShape(12.dp)
            )
            Spacer(modifier = Modifier.height(16.dp))

            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the category menu the row width the add button leaves.
                ExposedDropdownMenuBox(
                    expanded = categoryExpanded,
                    onExpandedChange = { categoryExpanded = it },
                    modifier = Modifier.weight(1f)
                ) {
                    OutlinedTextField(
                        value = selectedCategory?.name ?: "",
                        onValueChange = {},
                        readOnly = true,
                        label = { Text(LanguageManager.str("category")) },
                        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = categoryExpanded) },
                        modifier = Modifier.fillMaxWidth().menuAnchor(MenuAnchorType.PrimaryNotEditable, true),
                        shape = RoundedCornerShape(12.dp)
                    )
                    ExposedDropdownMenu(expanded = categoryExpanded, onDismissRequest = { categoryExpanded = false }) {
                        // Choosing a category stores its id and closes the menu; the shown name
                        // then comes from selectedCategory.
                        categories.forEach { cat ->
                            DropdownMenuItem(text = { Text(cat.name) }, onClick = {
                                selectedCategoryId = cat.id
                                categoryExpanded = false
                            })
                        }
                    }
                }
                Spacer(modifier = Modifier.width(8.dp))
                // Opens the create-category dialog drawn after the Scaffold.
                FilledIconButton(
                    onClick = { showAddCategoryDialog = true },
                    shape = RoundedCornerShape(12.dp),
                    colors = IconButtonDefaults.filledIconButtonColors(containerColor = ZestGoldPrimary)
                ) {
                    Icon(Icons.Default.Add, contentDescription = LanguageManager.str("create_category"))
                }
            }
            Spacer(modifier = Modifier.height(16.dp))

            ExposedDropdownMenuBox(
                expanded = paymentModeExpanded.value,
                onExpandedChange = { paymentModeExpanded.value = it }
            ) {
                // Gets the state objects rather than their values, so it can read the account list
                // and change the selection and the expanded flag.
                PaymentModeDropdownContent(selectedAccount, paymentModeExpanded, accounts, selectedAccountId)
            }
            Spacer(modifier = Modifier.height(16.dp))

            OutlinedTextField(
                value = currentFormattedDate,
                onValueChange = {},
                modifier = Modifier.fillMaxWidth(),
                readOnly = true,
                label = { dateLabel() },
                shape = RoundedCornerShape(12.dp)
            )
            Spacer(modifier = Modifier.height(16.dp))
            OutlinedTextField(
                value = notes,
                onValueChange = { notes = it },
                modifier = Modifier.fillMaxWidth(),
                label = { notesLabel() },
                shape = RoundedCornerShape(12.dp)
            )
            Spacer(modifier = Modifier.height(26.dp))

            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                OutlinedButton(onClick = onBack, modifier = Modifier.weight(1f), shape = RoundedCornerShape(12.dp)) {
                    cancelButtonText()
                }
                // For example, an amount that parses to 0 or less stops here. A valid amount with
                // a card account is sent with channel CARD through channelFor, and merchant and
                // receipt are always null from this screen.
                Button(
                    onClick = {
                        val amountPaise = FinancialEngine.parseRupeesToPaise(amountStr)
                        if (amountPaise <= 0L) {
                            Toast.makeText(context, "Please enter a valid positive amount", Toast.LENGTH_SHORT).show()
                            return@Button
                        }
                        val category = selectedCategory
                        val account = selectedAccount
                        if (category == null || account == null) {
                            // Both a category and an account are required; either one missing
                            // shows this toast, and nothing is saved.
                            Toast.makeText(context, "Please select a category and a payment mode", Toast.LENGTH_SHORT).show()
                            return@Button
                        }
                        viewModel.addExpense(
                            amountPaise = amountPaise,
                            categoryId = category.id,
                            categoryName = category.name,
                            accountId = account.id,
                            paymentChannel = channelFor(account.accountType),
                            merchantOrPayee = null,
                            notes = notes.ifBlank { null },
                            receiptPath = null
                        )
                        Toast.makeText(context, "Expense saved: ${FinancialEngine.formatRupees(amountPaise)}", Toast.LENGTH_SHORT).show()
                        onBack()
                    },
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = ExpenseRed)
                ) {
                    Text(LanguageManager.str("save_expense"))
                }
            }
        }
    }

    // newCategoryName is remembered inside the if, so it is dropped when the dialog hides and
    // starts empty each time the dialog opens.
    if (showAddCategoryDialog) {
        var newCategoryName by remember { mutableStateOf("") }
        // Add sends the name as typed, with no blank check here, and closes the dialog. The new
        // category reaches the menu through activeCategories, but the selection does not move to
        // it, since the default effect only fills a null id.
        AlertDialog(
            onDismissRequest = { showAddCategoryDialog = false },
            title = { Text(LanguageManager.str("create_category")) },
            text = {
                OutlinedTextField(value = newCategoryName, onValueChange = { newCategoryName = it }, singleLine = true)
            },
            confirmButton = {
                Button(onClick = {
                    viewModel.createCategory(newCategoryName, CategoryType.EXPENSE)
                    showAddCategoryDialog = false
                }) { Text("Add") }
            },
            dismissButton = { TextButton(onClick = { showAddCategoryDialog = false }) { cancelButtonText() } }
        )
    }
}
