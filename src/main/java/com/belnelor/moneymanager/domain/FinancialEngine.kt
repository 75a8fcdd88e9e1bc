/*
 * Turns amounts in paise and lists of accounts and transactions into balances, dashboard totals
 * and period reports. Each calculation first drops transactions whose detection status is FAILED,
 * PENDING_CLASSIFICATION or SUSPECTED_DUPLICATE. It then reads each transaction's type, together
 * with its accountId (source) and toAccountId (destination), to decide whether an amount raises or
 * lowers a figure. calculateDashboardSnapshot calls calculateAccountBalance once per active
 * account and adds per-type totals on top. Every method is a pure function over its arguments and
 * keeps no state between calls.
 */
package com.belnelor.moneymanager.domain

import com.belnelor.moneymanager.data.currency.CurrencyManager
import com.belnelor.moneymanager.domain.model.AccountType
import com.belnelor.moneymanager.domain.model.DetectionStatus
import com.belnelor.moneymanager.domain.model.PaymentChannel
import com.belnelor.moneymanager.domain.model.TransactionType

object FinancialEngine {

    /**
     * Formatting is handed to CurrencyManager, so the text it gives depends on that class and not
     * on this object.
     */
    fun formatRupees(paise: Long): String =
        CurrencyManager.format(paise)

    /**
     * Returns paise as a Long and never throws: input with no usable digits gives 0. Worked
     * example: "₹1,234.5" is stripped to "1234.5", which gives 1234 * 100 + 50 = 123450.
     */
    fun parseRupeesToPaise(input: String): Long {
        // Drops the dot that ends a lettered prefix such as "Rs.", then keeps only digits, dots
        // and minus signs, so currency symbols, commas and spaces are removed before the sign and
        // parts are read.
        val clean = input.trim().replace(Regex("(?<=\\p{L})\\."), "").replace(Regex("[^0-9.-]"), "").trim()
        if (clean.isEmpty()) return 0L
        val isNegative = clean.startsWith("-")
        val unsigned = if (isNegative) clean.substring(1) else clean
        // Only the first two dot-separated parts are read, so any text after a second dot is
        // ignored.
        val parts = unsigned.split(".")
        val units = if (parts[0].isEmpty()) 0L else parts[0].toLongOrNull() ?: return 0L
        var decimals = 0L
        if (parts.size > 1) {
            // Pads the fraction with zeros and keeps two digits. "5" becomes "50" and "999"
            // becomes "99", so extra digits are cut off rather than rounded.
            val decimalStr = (parts[1] + "00").substring(0, 2)
            decimals = decimalStr.toLongOrNull() ?: 0L
        }
        val total = units * 100L + decimals
        return if (isNegative) -total else total
    }

    /**
     * Returns the balance for asset accounts and the amount owed for credit accounts, starting
     * from openingBalancePaise. A transaction counts only when this account's id is its accountId
     * or its toAccountId. The meaning of each transaction type depends on which branch the account
     * type selects.
     */
    fun calculateAccountBalance(
        account: Account,
        transactions: List<FinancialTransaction>
    ): Long {
        // Transactions that are unconfirmed or marked as duplicates are left out here. Callers can
        // therefore pass the full unfiltered list.
        val validTx = transactions.filter {
            it.detectionStatus != DetectionStatus.FAILED &&
                it.detectionStatus != DetectionStatus.PENDING_CLASSIFICATION &&
                it.detectionStatus != DetectionStatus.SUSPECTED_DUPLICATE
        }

        return when (account.accountType) {
            // Asset accounts: money in adds and money out subtracts. A transfer subtracts from its
            // source and adds to its destination, so moving 500 from A to B leaves the sum of A
            // and B unchanged.
            AccountType.CASH, AccountType.SAVINGS, AccountType.BANK, AccountType.WALLET, AccountType.OTHER_ASSET -> {
                var balance = account.openingBalancePaise
                validTx.forEach { tx ->
                    when (tx.type) {
                        TransactionType.INCOME -> {
                            if (tx.accountId == account.id) balance += tx.amountPaise
                        }
                        TransactionType.EXPENSE -> {
                            if (tx.accountId == account.id) balance -= tx.amountPaise
                        }
                        TransactionType.TRANSFER -> {
                            if (tx.accountId == account.id) balance -= tx.amountPaise
                            if (tx.toAccountId == account.id) balance += tx.amountPaise
                        }
                        // Card purchases never change an asset balance, even when accountId
                        // matches.
                        TransactionType.CREDIT_CARD_PURCHASE -> {}
                        TransactionType.CREDIT_CARD_PAYMENT -> {
                            if (tx.accountId == account.id) balance -= tx.amountPaise
                        }
                        TransactionType.LOAN_BORROW -> {
                            if (tx.accountId == account.id) balance += tx.amountPaise
                        }
                        TransactionType.LOAN_REPAYMENT -> {
                            if (tx.accountId == account.id) balance -= tx.amountPaise
                        }
                        TransactionType.REFUND, TransactionType.REVERSAL -> {
                            if (tx.accountId == account.id) balance += tx.amountPaise
                        }
                        TransactionType.ADJUSTMENT -> {
                            if (tx.accountId == account.id) balance += tx.amountPaise
                        }
                    }
                }
                balance
            }
            // Here the figure is money owed. Charges with this card as source add to it, and
            // transfers or payments into the card (toAccountId) reduce it. Example: opening 0,
            // purchase 2000, payment in 1500, so 500 is outstanding.
            AccountType.CREDIT_CARD -> {
                var outstanding = account.openingBalancePaise
                validTx.forEach { tx ->
                    when (tx.type) {
                        TransactionType.CREDIT_CARD_PURCHASE -> {
                            if (tx.accountId == account.id) outstanding += tx.amountPaise
                        }
                        TransactionType.EXPENSE -> {
                            if (tx.accountId == account.id) outstanding += tx.amountPaise
                        }
                        TransactionType.TRANSFER -> {
                            if (tx.accountId == account.id) outstanding += tx.amountPaise
                            if (tx.toAccountId == account.id) outstanding -= tx.amountPaise
                        }
                        TransactionType.CREDIT_CARD_PAYMENT -> {
                            if (tx.accountId == account.id) outstanding += tx.amountPaise
                            if (tx.toAccountId == account.id) outstanding -= tx.amountPaise
                        }
                        TransactionType.REFUND, TransactionType.REVERSAL -> {
                            if (tx.accountId == account.id) outstanding -= tx.amountPaise
                        }
                        else -> {}
                    }
                }
                outstanding
            }
            // Loan accounts are matched only by toAccountId, for both borrowing (adds) and
            // repayment (subtracts). Transactions where the loan is the source are ignored.
            AccountType.OTHER_CREDIT_LOAN -> {
                var outstanding = account.openingBalancePaise
                validTx.forEach { tx ->
                    when (tx.type) {
                        TransactionType.LOAN_BORROW -> {
                            if (tx.toAccountId == account.id) outstanding += tx.amountPaise
                        }
                        TransactionType.LOAN_REPAYMENT -> {
                            if (tx.toAccountId == account.id) outstanding -= tx.amountPaise
                        }
                        else -> {}
                    }
                }
                outstanding
            }
            AccountType.UPI_CHANNEL -> {
                0L // UPI channel has no balance
            }
        }
    }

    /**
     * Builds one snapshot from all non-archived accounts. For each account it stores the balance,
     * an inflow/outflow summary and the account's share of the grand totals. Archived accounts add
     * nothing anywhere.
     */
    fun calculateDashboardSnapshot(
        accounts: List<Account>,
        transactions: List<FinancialTransaction>
    ): FinancialDashboardSnapshot {
        val activeAccounts = accounts.filter { !it.isArchived }
        val accountBalances = mutableMapOf<String, Long>()
        val accountSummaries = mutableMapOf<String, AccountDetailSummary>()
        val ccSummaries = mutableListOf<CreditCardSummary>()

        var cashBal = 0L
        var bankWalletBal = 0L
        var ccOutstanding = 0L
        var ccAvailable = 0L
        var ccPurchases = 0L
        var ccPayments = 0L
        var loanOutstanding = 0L

        val validTx = transactions.filter {
            it.detectionStatus != DetectionStatus.FAILED &&
                it.detectionStatus != DetectionStatus.PENDING_CLASSIFICATION &&
                it.detectionStatus != DetectionStatus.SUSPECTED_DUPLICATE
        }

        for (acc in activeAccounts) {
            // Passes the unfiltered list on purpose, because calculateAccountBalance does its own
            // status filtering.
            val bal = calculateAccountBalance(acc, transactions)
            accountBalances[acc.id] = bal

            // What counts as inflow and outflow depends on the account type, and neither is the
            // balance itself.
            val (inflow, outflow) = when (acc.accountType) {
                // For a card, outflow is every charge-like transaction sourced from the card, and
                // inflow is payments and transfers into it. These match the filters repeated at
                // the CREDIT_CARD branch below, so the summary and the card totals agree.
                AccountType.CREDIT_CARD -> {
                    val purch = validTx.filter {
                        it.accountId == acc.id && (it.type == TransactionType.CREDIT_CARD_PURCHASE || it.type == TransactionType.EXPENSE || it.type == TransactionType.TRANSFER || it.type == TransactionType.CREDIT_CARD_PAYMENT)
                    }.sumOf { it.amountPaise }
                    val pays = validTx.filter {
                        it.toAccountId == acc.id && (it.type == TransactionType.CREDIT_CARD_PAYMENT || it.type == TransactionType.TRANSFER)
                    }.sumOf { it.amountPaise }
                    Pair(pays, purch)
                }
                AccountType.OTHER_CREDIT_LOAN -> {
                    // For a loan, the opening balance is counted as part of the total borrowed, so
                    // the outflow figure here holds repayments only.
                    val borrows = acc.openingBalancePaise + validTx.filter {
                        it.toAccountId == acc.id && it.type == TransactionType.LOAN_BORROW
                    }.sumOf { it.amountPaise }
                    val repayments = validTx.filter {
                        it.toAccountId == acc.id && it.type == TransactionType.LOAN_REPAYMENT
                    }.sumOf { it.amountPaise }
                    Pair(borrows, repayments)
                }
                else -> {
                    // For asset-type accounts, inflow starts at the opening balance. Inflow minus
                    // outflow therefore tracks the balance except for types such as ADJUSTMENT,
                    // which this loop skips.
                    var ins = acc.openingBalancePaise
                    var outs = 0L
                    validTx.forEach { tx ->
                        when (tx.type) {
                            TransactionType.INCOME -> if (tx.accountId == acc.id) ins += tx.amountPaise
                            TransactionType.EXPENSE -> if (tx.accountId == acc.id) outs += tx.amountPaise
                            TransactionType.TRANSFER -> {
                                if (tx.toAccountId == acc.id) ins += tx.amountPaise
                                if (tx.accountId == acc.id) outs += tx.amountPaise
                            }
                            TransactionType.CREDIT_CARD_PAYMENT -> {
                                if (tx.accountId == acc.id) outs += tx.amountPaise
                            }
                            TransactionType.LOAN_BORROW -> {
                                if (tx.accountId == acc.id) ins += tx.amountPaise
                            }
                            TransactionType.LOAN_REPAYMENT -> {
                                if (tx.accountId == acc.id) outs += tx.amountPaise
                            }
                            TransactionType.REFUND, TransactionType.REVERSAL -> {
                                if (tx.accountId == acc.id) ins += tx.amountPaise
                            }
                            else -> {}
                        }
                    }
                    Pair(ins, outs)
                }
            }
            accountSummaries[acc.id] = AccountDetailSummary(
                accountId = acc.id,
                accountName = acc.name,
                accountType = acc.accountType,
                openingBalancePaise = acc.openingBalancePaise,
                totalInflowPaise = inflow,
                totalOutflowPaise = outflow,
                presentBalancePaise = bal
            )

            when (acc.accountType) {
                // Cash and savings balances are added to both cashBal and bankWalletBal, so the
                // bank-and-wallet total also includes them.
                AccountType.CASH, AccountType.SAVINGS -> {
                    cashBal += bal
                    bankWalletBal += bal
                }
                AccountType.BANK, AccountType.WALLET, AccountType.OTHER_ASSET -> {
                    bankWalletBal += bal
                }
                AccountType.CREDIT_CARD -> {
                    val outstanding = bal
                    // Available credit is never negative. With a limit of 50000 and 60000
                    // outstanding it is 0, not -10000.
                    val avail = maxOf(0L, acc.creditLimitPaise - outstanding)
                    ccOutstanding += outstanding
                    ccAvailable += avail

                    val purch = validTx.filter { it.accountId == acc.id && (it.type == TransactionType.CREDIT_CARD_PURCHASE || it.type == TransactionType.EXPENSE || it.type == TransactionType.TRANSFER || it.type == TransactionType.CREDIT_CARD_PAYMENT) }.sumOf { it.amountPaise }
                    val paysList = validTx.filter { it.toAccountId == acc.id && (it.type == TransactionType.CREDIT_CARD_PAYMENT || it.type == TransactionType.TRANSFER) }
                    val paySum = paysList.sumOf { it.amountPaise }
                    // The latest dateMillis among payments into the card, or null when the card
                    // has received none.
                    val lastPay = paysList.maxOfOrNull { it.dateMillis }

                    ccPurchases += purch
                    ccPayments += paySum

                    ccSummaries.add(
                        CreditCardSummary(
                            accountId = acc.id,
                            cardName = acc.name,
                            bankName = acc.bankOrProvider,
                            lastFourDigits = acc.lastFourDigits,
                            creditLimitPaise = acc.creditLimitPaise,
                            currentOutstandingPaise = outstanding,
                            availableCreditPaise = avail,
                            totalPurchasesPaise = purch,
                            totalPaymentsPaise = paySum,
                            statementDateDay = acc.billingDayOfMonth,
                            dueDateDay = acc.dueDayOfMonth,
                            lastPaymentDateMillis = lastPay
                        )
                    )
                }
                AccountType.OTHER_CREDIT_LOAN -> {
                    loanOutstanding += bal
                }
                AccountType.UPI_CHANNEL -> {
                    // Channels skip asset balance tracking
                }
            }
        }

        // The maps and list are built in this call and passed straight into the snapshot.
        return FinancialDashboardSnapshot(
            cashAndSavingsBalancePaise = cashBal,
            totalTrackedAssetsPaise = bankWalletBal,
            totalCreditCardOutstandingPaise = ccOutstanding,
            totalCreditCardAvailableLimitPaise = ccAvailable,
            totalCreditCardPurchasesPaise = ccPurchases,
            totalCreditCardPaymentsPaise = ccPayments,
            totalOtherLoanOutstandingPaise = loanOutstanding,
            accountBalances = accountBalances,
            accountDetailSummaries = accountSummaries,
            creditCardSummaries = ccSummaries
        )
    }

    /**
     * Totals transactions whose dateMillis falls in the inclusive range startMillis..endMillis.
     * The defaults cover every Long, so leaving the bounds out summarises all valid transactions.
     */
    fun calculatePeriodSummary(
        transactions: List<FinancialTransaction>,
        startMillis: Long = Long.MIN_VALUE,
        endMillis: Long = Long.MAX_VALUE
    ): PeriodSummaryReport {
        // Applies the same status exclusions as the other methods, combined with the date check.
        val periodTx = transactions.filter {
            it.dateMillis in startMillis..endMillis &&
                it.detectionStatus != DetectionStatus.FAILED &&
                it.detectionStatus != DetectionStatus.PENDING_CLASSIFICATION &&
                it.detectionStatus != DetectionStatus.SUSPECTED_DUPLICATE
        }

        var totalIncome = 0L
        var totalExpense = 0L
        var totalTransfers = 0L
        var ccPayments = 0L
        var loanRepayments = 0L

        // These maps are keyed by source name, category, channel and account id, and each entry is
        // the sum for that key. A key only appears if at least one transaction had it.
        val incomeBySrc = mutableMapOf<String, Long>()
        val expenseByCat = mutableMapOf<String, Long>()
        val spendingByChannel = mutableMapOf<PaymentChannel, Long>()
        val accountSpending = mutableMapOf<String, Long>()
        val accountIncome = mutableMapOf<String, Long>()

        for (tx in periodTx) {
            when (tx.type) {
                TransactionType.INCOME -> {
                    totalIncome += tx.amountPaise
                    // Income with no source name is grouped under "Other Income" rather than
                    // dropped.
                    val src = tx.incomeSourceName ?: "Other Income"
                    incomeBySrc[src] = (incomeBySrc[src] ?: 0L) + tx.amountPaise
                    accountIncome[tx.accountId] = (accountIncome[tx.accountId] ?: 0L) + tx.amountPaise
                }
                // Card purchases count as spending just like expenses, so they appear in the
                // category, channel and per-account breakdowns.
                TransactionType.EXPENSE, TransactionType.CREDIT_CARD_PURCHASE -> {
                    totalExpense += tx.amountPaise
                    val cat = tx.categoryName ?: "Uncategorized"
                    expenseByCat[cat] = (expenseByCat[cat] ?: 0L) + tx.amountPaise
                    spendingByChannel[tx.paymentChannel] = (spendingByChannel[tx.paymentChannel] ?: 0L) + tx.amountPaise
                    accountSpending[tx.accountId] = (accountSpending[tx.accountId] ?: 0L) + tx.amountPaise
                }
                // Transfers, card payments and loan repayments are counted separately and never
                // enter income or expense, so moving money between own accounts leaves net savings
                // unchanged.
                TransactionType.TRANSFER -> {
                    totalTransfers += tx.amountPaise
                }
                TransactionType.CREDIT_CARD_PAYMENT -> {
                    ccPayments += tx.amountPaise
                }
                TransactionType.LOAN_REPAYMENT -> {
                    loanRepayments += tx.amountPaise
                }
                else -> {}
            }
        }

        return PeriodSummaryReport(
            totalIncomePaise = totalIncome,
            totalExpensePaise = totalExpense,
            netSavingsPaise = totalIncome - totalExpense,
            totalTransfersPaise = totalTransfers,
            totalCreditCardRepaymentsPaise = ccPayments,
            totalLoanPrincipalRepaymentsPaise = loanRepayments,
            incomeBySource = incomeBySrc,
            expenseByCategory = expenseByCat,
            spendingByChannel = spendingByChannel,
            accountWiseSpending = accountSpending,
            accountWiseIncome = accountIncome
        )
    }
}
