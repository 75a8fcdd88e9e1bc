/*
 * Records a new loan and, when an account is chosen, a transaction that moves the principal
 * through that account. createLoan runs in one coroutine on viewModelScope: it first saves a
 * LoanRecordEntity, then looks up the account to choose a PaymentChannel and transaction type.
 * Finally it saves a FinancialTransaction whose loanId points back at the loan. Both records
 * share one timestamp and the trimmed person name. The loan is always saved, even when no account
 * is given.
 */
package com.belnelor.moneymanager.ui.viewmodel

import androidx.lifecycle.viewModelScope
import com.belnelor.moneymanager.domain.FinancialTransaction
import com.belnelor.moneymanager.domain.model.AccountType
import com.belnelor.moneymanager.domain.model.DetectionStatus
import com.belnelor.moneymanager.domain.model.PaymentChannel
import com.belnelor.moneymanager.domain.model.TransactionType
import kotlinx.coroutines.launch
import java.util.UUID

fun MainViewModel.createLoan(
    personName: String,
    personPhone: String?,
    type: com.belnelor.moneymanager.data.local.entity.LoanType,
    principalPaise: Long,
    dueDateMillis: Long?,
    interestRatePercent: Double,
    notes: String?,
    accountId: String?
) {
    viewModelScope.launch {
        val loanId = UUID.randomUUID().toString()
        // Read once, so the loan's start date and the transaction date are the same instant.
        val now = System.currentTimeMillis()
        // The trimmed name goes into the loan and into the transaction's category and notes text,
        // so leading and trailing spaces never reach the stored text.
        val cleanName = personName.trim()
        
        // Save the Loan Record
        val loan = com.belnelor.moneymanager.data.local.entity.LoanRecordEntity(
            id = loanId,
            personName = cleanName,
            personPhone = personPhone?.takeIf { it.isNotBlank() },
            type = type,
            principalPaise = principalPaise,
            startDateMillis = now,
            dueDateMillis = dueDateMillis,
            interestRatePercent = interestRatePercent,
            notes = notes?.takeIf { it.isNotBlank() }
        )
        // Blank phone and notes were turned into null above; this save happens before any account
        // handling.
        repository.saveLoan(loan)

        // Create linked financial transaction automatically if accountId is selected
        val selectedAccountId = accountId?.takeIf { it.isNotBlank() }
        // A null or blank accountId skips the transaction entirely, leaving only the loan record.
        if (selectedAccountId != null) {
            val account = repository.getAccountById(selectedAccountId)
            // If the id matches no account, accType is null, the channel becomes OTHER, and the
            // transaction is still saved against the given id.
            val accType = account?.accountType
            
            // Map account type to PaymentChannel
            val channel = when (accType) {
                AccountType.CASH -> PaymentChannel.CASH
                AccountType.CREDIT_CARD -> PaymentChannel.CARD
                // BANK and SAVINGS both map to UPI; any type not listed here gives OTHER.
                AccountType.BANK, AccountType.SAVINGS -> PaymentChannel.UPI
                AccountType.WALLET -> PaymentChannel.WALLET
                else -> PaymentChannel.OTHER
            }

            // Borrowing brings the principal into the account as INCOME, and lending takes it out.
            // In both cases the amount is the bare principal; interestRatePercent is not applied.
            val tx = if (type == com.belnelor.moneymanager.data.local.entity.LoanType.BORROWED) {
                // Karj Liya (Borrowing): Inflow to account
                val incomeSourceId = "source_karj_liya"
                // These constants are shared by every borrowing transaction, so all borrowed
                // amounts group under one income source.
                val incomeSourceName = "Karj Liya (उधार लिया)"
                FinancialTransaction(
                    id = UUID.randomUUID().toString(),
                    type = TransactionType.INCOME,
                    amountPaise = principalPaise,
                    dateMillis = now,
                    categoryId = null,
                    categoryName = null,
                    incomeSourceId = incomeSourceId,
                    incomeSourceName = incomeSourceName,
                    paymentChannel = channel,
                    accountId = selectedAccountId,
                    title = "Karj Taken from $cleanName",
                    notes = notes?.takeIf { it.isNotBlank() } ?: "Borrowed karj from $cleanName",
                    detectionStatus = DetectionStatus.MANUAL,
                    loanId = loanId
                )
            } else {
                // Karj Diya (Lending): Outflow from account
                val categoryId = "cat_karj_diya"
                val categoryName = "Karj Diya (उधार दिया)"
                
                // If account is CREDIT_CARD, creating a purchase transaction
                val txType = if (accType == AccountType.CREDIT_CARD) {
                    // Lending from a credit card is recorded as a card purchase rather than an
                    // expense.
                    TransactionType.CREDIT_CARD_PURCHASE
                } else {
                    TransactionType.EXPENSE
                }

                // Blank notes fall back to generated text, so lending to a person named X with no
                // notes gives "Given karj to X".
                FinancialTransaction(
                    id = UUID.randomUUID().toString(),
                    type = txType,
                    amountPaise = principalPaise,
                    dateMillis = now,
                    categoryId = categoryId,
                    categoryName = categoryName,
                    incomeSourceId = null,
                    incomeSourceName = null,
                    paymentChannel = channel,
                    accountId = selectedAccountId,
                    title = "Karj Given to $cleanName",
                    notes = notes?.takeIf { it.isNotBlank() } ?: "Given karj to $cleanName",
                    detectionStatus = DetectionStatus.MANUAL,
                    loanId = loanId
                )
            }
            // Runs after the account lookup in the same coroutine, so it always follows the loan
            // save.
            repository.saveTransaction(tx)
        }
    }
}
