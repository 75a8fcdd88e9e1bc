/*
 * Sits between callers and the app database: it pulls one DAO per table from the given AppDatabase
 * and exposes each table as a Flow, plus suspend methods that write to it. Account and transaction
 * rows are converted to domain objects on the way out and built from them on the way in. Loans,
 * invoices, categories, budgets, rules and recurring items pass through as entities. The add
 * routines build a fresh transaction with a random UUID and MANUAL detection status, then all go
 * through saveTransaction, so the positive-amount check always applies. Two derived flows total up
 * transactions: a report for a given time range, and a dashboard snapshot that also reads account
 * balances.
 */
package com.belnelor.moneymanager.data.repository

import com.belnelor.moneymanager.data.local.AppDatabase
import com.belnelor.moneymanager.data.local.entity.AccountEntity
import com.belnelor.moneymanager.data.local.entity.BudgetEntity
import com.belnelor.moneymanager.data.local.entity.CategoryEntity
import com.belnelor.moneymanager.data.local.entity.IncomeSourceEntity
import com.belnelor.moneymanager.data.local.entity.InvoiceEntity
import com.belnelor.moneymanager.data.local.entity.LoanRecordEntity
import com.belnelor.moneymanager.data.local.entity.LoanStatus
import com.belnelor.moneymanager.data.local.entity.MerchantRuleEntity
import com.belnelor.moneymanager.data.local.entity.RecurringTransactionEntity
import com.belnelor.moneymanager.data.local.entity.TransactionEntity
import com.belnelor.moneymanager.domain.Account
import com.belnelor.moneymanager.domain.FinancialDashboardSnapshot
import com.belnelor.moneymanager.domain.FinancialTransaction
import com.belnelor.moneymanager.domain.PeriodSummaryReport
import com.belnelor.moneymanager.domain.model.AccountType
import com.belnelor.moneymanager.domain.model.CategoryType
import com.belnelor.moneymanager.domain.model.DetectionStatus
import com.belnelor.moneymanager.domain.model.PaymentChannel
import com.belnelor.moneymanager.domain.model.TransactionType

import java.util.UUID

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map

/**
 * Holds no mutable state of its own. The DAO handles and flows are fixed at construction, and
 * every value comes from the database.
 */
class MoneyRepository(
    private val database: AppDatabase
) {
    /**
     * DAO handles are fetched once here, and the flow properties below are built from them during
     * construction. They must stay declared above those properties, or they would be read before
     * they are initialised.
     */
    private val accountDao = database.accountDao()
    private val categoryDao = database.categoryDao()
    private val incomeSourceDao = database.incomeSourceDao()
    private val transactionDao = database.transactionDao()
    private val merchantRuleDao = database.merchantRuleDao()


    private val budgetDao = database.budgetDao()
    private val recurringTransactionDao = database.recurringTransactionDao()
    
    // Lending engine DAOs
    private val loanDao = database.loanDao()
    private val invoiceDao = database.invoiceDao()

    // --- Loans API ---
    val allLoansFlow: Flow<List<LoanRecordEntity>> = loanDao.getAllLoansFlow()
    
    /**
     * Each Flow property is created once, and each collector runs the DAO query. Where a map step
     * follows, it converts every emitted list element by element.
     */
    val activeLoansFlow: Flow<List<LoanRecordEntity>> = loanDao.getActiveLoansFlow()
    
    suspend fun saveLoan(loan: LoanRecordEntity) {
        loanDao.insertLoan(loan)
    }

    suspend fun updateLoan(loan: LoanRecordEntity) {
        loanDao.updateLoan(loan)
    }
    
    /**
     * Order matters here. The loan row is removed first, then the ledger rows matched by this
     * loan's id and person name. The orphan sweep runs last, so it already sees the loan row gone.
     */
    suspend fun deleteLoan(loan: LoanRecordEntity) {
        loanDao.deleteLoan(loan)
        // Remove ledger transactions associated with this loan
        transactionDao.deleteLoanTransactions(loan.id, loan.personName)

        // Also purge any loan transactions that no longer have a matching loan row.
        transactionDao.purgeOrphanLoanTransactions()
    }

    /**
     * Exposes the same orphan sweep that deleteLoan runs last, for callers that need it without
     * deleting a loan.
     */
    suspend fun purgeOrphanLoanTransactions() {
        transactionDao.purgeOrphanLoanTransactions()
    }


    /**
     * Adds the payment to the running repaid total and derives the status from that total, without
     * capping it at the principal. For example, principal 10000, repaid 6000 and a payment of 5000
     * give repaidPaise 11000 and SETTLED. Status is recomputed on every call. This method writes
     * no ledger transaction.
     */
    suspend fun recordLoanRepayment(loanId: String, repaymentAmountPaise: Long) {
        // An unknown id makes the call return quietly, with nothing written.
        val loan = loanDao.getLoanById(loanId) ?: return
        
        val newRepaidPaise = loan.repaidPaise + repaymentAmountPaise
        val newStatus = if (newRepaidPaise >= loan.principalPaise) {
            LoanStatus.SETTLED
        } else {
            LoanStatus.ACTIVE
        }
        
        // copy keeps every other field, including the id, so updateLoan targets the same row.
        // updatedAt is stamped here from the wall clock.
        loanDao.updateLoan(
            loan.copy(
                repaidPaise = newRepaidPaise,
                status = newStatus,
                updatedAt = System.currentTimeMillis()
            )
        )
    }

    // --- Invoices API ---
    val allInvoicesFlow: Flow<List<InvoiceEntity>> = invoiceDao.getAllInvoicesFlow()

    /**
     * Invoice calls hand entities straight to the DAO, with no checks or conversion.
     */
    suspend fun saveInvoice(invoice: InvoiceEntity) {
        invoiceDao.insertInvoice(invoice)
    }
    
    suspend fun updateInvoice(invoice: InvoiceEntity) {
        invoiceDao.updateInvoice(invoice)
    }
    
    suspend fun deleteInvoice(invoice: InvoiceEntity) {
        invoiceDao.deleteInvoice(invoice)
    }

    // --- Accounts API ---
    val allAccountsFlow: Flow<List<Account>> = accountDao.getAllAccountsFlow().map { list ->
        list.map { it.toDomain() }
    }

    /**
     * activeAccountsFlow feeds dashboardSnapshotFlow, so only active accounts count toward net
     * worth and card dues.
     */
    val activeAccountsFlow: Flow<List<Account>> = accountDao.getActiveAccountsFlow().map { list ->
        list.map { it.toDomain() }
    }

    /**
     * Returns null when no row has this id; otherwise the entity is converted to an Account.
     */
    suspend fun getAccountById(id: String): Account? {
        return accountDao.getAccountById(id)?.toDomain()
    }

    /**
     * Each account write first converts the domain Account with AccountEntity.fromDomain. Delete
     * uses that converted entity to identify the row.
     */
    suspend fun saveAccount(account: Account) {
        accountDao.insertAccount(AccountEntity.fromDomain(account))
    }

    suspend fun updateAccount(account: Account) {
        accountDao.updateAccount(AccountEntity.fromDomain(account))
    }

    suspend fun deleteAccount(account: Account) {
        accountDao.deleteAccount(AccountEntity.fromDomain(account))
    }

    /**
     * Archiving goes through the DAO by id alone, so no Account needs loading first.
     */
    suspend fun archiveAccount(id: String) {
        accountDao.archiveAccount(id)
    }

    suspend fun unarchiveAccount(id: String) {
        accountDao.unarchiveAccount(id)
    }

    // --- Categories API ---
    val activeCategoriesFlow: Flow<List<CategoryEntity>> = categoryDao.getActiveCategoriesFlow()
    val allCategoriesFlow: Flow<List<CategoryEntity>> = categoryDao.getAllCategoriesFlow()

    suspend fun saveCategory(category: CategoryEntity) {
        categoryDao.insertCategory(category)
    }

    suspend fun deleteCategory(category: CategoryEntity) {
        categoryDao.deleteCategory(category)
    }

    suspend fun archiveCategory(id: String) {
        categoryDao.archiveCategory(id)
    }

    /**
     * Every category, archived ones included, read once.
     */
    suspend fun getAllCategories(): List<CategoryEntity> = categoryDao.getAllCategories()

    /**
     * Two categories clash only within the same type, so an income and an expense category may
     * share a name.
     */
    fun isCategoryGroupMatch(first: CategoryType, second: CategoryType): Boolean = first == second

    // --- Income Sources API ---
    val activeIncomeSourcesFlow: Flow<List<IncomeSourceEntity>> = incomeSourceDao.getActiveIncomeSourcesFlow()

    suspend fun saveIncomeSource(source: IncomeSourceEntity) {
        incomeSourceDao.insertIncomeSource(source)
    }

    suspend fun deleteIncomeSource(source: IncomeSourceEntity) {
        incomeSourceDao.deleteIncomeSource(source)
    }

    suspend fun archiveIncomeSource(id: String) {
        incomeSourceDao.archiveIncomeSource(id)
    }

    suspend fun getAllIncomeSources(): List<IncomeSourceEntity> = incomeSourceDao.getAllIncomeSources()

    /**
     * Removes pending duplicates of an incoming transaction within a fixed window on both sides of
     * its time. excludeId has no default, so every caller must state which row, if any, is spared.
     */
    suspend fun deletePendingDuplicates(
        amountPaise: Long,
        dateMillis: Long,
        type: TransactionType,
        ref: String? = null,
        excludeId: String?
    ) {
        // Fifteen minutes in milliseconds, 900000. For dateMillis 5000000, the DAO gets startTime
        // 4100000 and endTime 5900000.
        val window = 15 * 60 * 1000L
        transactionDao.deletePendingDuplicates(
            amountPaise = amountPaise,
            startTime = dateMillis - window,
            endTime = dateMillis + window,
            type = type,
            ref = ref,
            excludeId = excludeId
        )
    }


    // --- Transactions API ---
    val allTransactionsFlow: Flow<List<FinancialTransaction>> = transactionDao.getAllTransactionsFlow().map { list ->
        list.map { it.toDomain() }
    }

    /**
     * Both time bounds go to the DAO as given; whether they are inclusive is set by its query.
     */
    fun getTransactionsBetweenFlow(startMillis: Long, endMillis: Long): Flow<List<FinancialTransaction>> {
        return transactionDao.getTransactionsBetweenFlow(startMillis, endMillis).map { list ->
            list.map { it.toDomain() }
        }
    }

    fun getTransactionsForAccountFlow(accountId: String): Flow<List<FinancialTransaction>> {
        return transactionDao.getTransactionsForAccountFlow(accountId).map { list ->
            list.map { it.toDomain() }
        }
    }

    suspend fun getTransactionById(id: String): FinancialTransaction? {
        return transactionDao.getTransactionById(id)?.toDomain()
    }

    /**
     * require throws IllegalArgumentException for a zero or negative amount before anything is
     * written. Every add routine below calls this method, so they all inherit the check.
     */
    suspend fun saveTransaction(transaction: FinancialTransaction) {
        // Prevent invalid transactions (strictly positive)
        require(transaction.amountPaise > 0) { "Transaction amount must be strictly positive" }
        transactionDao.insertTransaction(TransactionEntity.fromDomain(transaction))
    }

    /**
     * Updates apply the same positive-amount rule, so an edit cannot set an amount to zero or
     * below.
     */
    suspend fun updateTransaction(transaction: FinancialTransaction) {
        // Prevent invalid transactions (strictly positive)
        require(transaction.amountPaise > 0) { "Transaction amount must be strictly positive" }
        transactionDao.updateTransaction(TransactionEntity.fromDomain(transaction))
    }

    /**
     * Deletes by id only; loan records that refer to it are not changed here.
     */
    suspend fun deleteTransaction(id: String) {
        transactionDao.deleteById(id)
    }

    // --- Period Reports ---
    fun getPeriodReportFlow(startMillis: Long, endMillis: Long): Flow<PeriodSummaryReport> {
        // Totals the whole list again on every emission of the range query, so the report follows
        // any insert, edit or delete in the range. FinancialEngine does the totals.
        return PeriodReportFlow(getTransactionsBetweenFlow(startMillis, endMillis), startMillis, endMillis)
    }

    // --- Transaction execution routines ---

    // 1. Add Expense (recorded as a card purchase on credit card accounts)
    suspend fun addExpense(
        amountPaise: Long,
        categoryId: String,
        categoryName: String,
        accountId: String,
        paymentChannel: PaymentChannel,
        merchantOrPayee: String?,
        notes: String?,
        receiptPath: String?,
        dateMillis: Long = System.currentTimeMillis()
    ): FinancialTransaction {
        // Loads the entity directly to read its type. A missing account throws
        // IllegalStateException before any transaction is built.
        val account = accountDao.getAccountById(accountId) ?: throw IllegalStateException("Account not found")
        // On a credit card, the spend is stored as CREDIT_CARD_PURCHASE, which the period report
        // counts as an expense and the card adds to its outstanding.
        val isCreditCard = account.accountType == AccountType.CREDIT_CARD

        val transaction = FinancialTransaction(
            id = UUID.randomUUID().toString(),
            type = if (isCreditCard) TransactionType.CREDIT_CARD_PURCHASE else TransactionType.EXPENSE,
            amountPaise = amountPaise,
            dateMillis = dateMillis,
            categoryId = categoryId,
            categoryName = categoryName,
            accountId = accountId,
            paymentChannel = paymentChannel,
            merchantOrPayee = merchantOrPayee,
            notes = notes,
            receiptPath = receiptPath,
            detectionStatus = DetectionStatus.MANUAL
        )

        // The returned object is the one saved, so the caller gets its generated id. If
        // saveTransaction throws, nothing is stored or returned.
        saveTransaction(transaction)
        return transaction
    }

    // 2. Add Income
    suspend fun addIncome(
        amountPaise: Long,
        incomeSourceId: String?,
        incomeSourceName: String?,
        categoryId: String?,
        categoryName: String?,
        receivingAccountId: String,
        paymentChannel: PaymentChannel,
        notes: String?,
        receiptPath: String?,
        dateMillis: Long = System.currentTimeMillis()
    ): FinancialTransaction {
        // Unlike addExpense, this does not look up the receiving account, so the id is stored as
        // given in accountId.
        val transaction = FinancialTransaction(
            id = UUID.randomUUID().toString(),
            type = TransactionType.INCOME,
            amountPaise = amountPaise,
            dateMillis = dateMillis,
            categoryId = categoryId,
            categoryName = categoryName,
            incomeSourceId = incomeSourceId,
            incomeSourceName = incomeSourceName,
            accountId = receivingAccountId,
            paymentChannel = paymentChannel,
            notes = notes,
            receiptPath = receiptPath,
            detectionStatus = DetectionStatus.MANUAL
        )

        saveTransaction(transaction)
        return transaction
    }

    // 3. Add Transfer Between Accounts
    suspend fun transferMoney(
        amountPaise: Long,
        fromAccountId: String,
        toAccountId: String,
        paymentChannel: PaymentChannel = PaymentChannel.BANK_TRANSFER,
        notes: String?,
        dateMillis: Long = System.currentTimeMillis()
    ): FinancialTransaction {
        // Checked first, so a same-account transfer throws IllegalArgumentException before an id
        // is generated. Neither account is checked to exist.
        require(fromAccountId != toAccountId) { "Source and destination accounts must be different" }

        // A single TRANSFER row carries both accounts. The period report adds it to
        // totalTransfers, and the dashboard moves it between the two balances.
        val transaction = FinancialTransaction(
            id = UUID.randomUUID().toString(),
            type = TransactionType.TRANSFER,
            amountPaise = amountPaise,
            dateMillis = dateMillis,
            accountId = fromAccountId,
            toAccountId = toAccountId,
            paymentChannel = paymentChannel,
            notes = notes,
            detectionStatus = DetectionStatus.MANUAL
        )

        saveTransaction(transaction)
        return transaction
    }

    // 4. Settle Credit Card Balance
    suspend fun payCreditCardBill(
        amountPaise: Long,
        payingAccountId: String,
        creditCardId: String,
        paymentChannel: PaymentChannel = PaymentChannel.BANK_TRANSFER,
        notes: String?,
        dateMillis: Long = System.currentTimeMillis()
    ): FinancialTransaction {
        // The card id is the destination. A CREDIT_CARD_PAYMENT lowers the paying balance and the
        // card outstanding, and the period report counts it apart from expense.
        val transaction = FinancialTransaction(
            id = UUID.randomUUID().toString(),
            type = TransactionType.CREDIT_CARD_PAYMENT,
            amountPaise = amountPaise,
            dateMillis = dateMillis,
            accountId = payingAccountId,
            toAccountId = creditCardId,
            paymentChannel = paymentChannel,
            notes = notes,
            detectionStatus = DetectionStatus.MANUAL
        )

        saveTransaction(transaction)
        return transaction
    }

    // --- Merchant Rules & Auto-Categorization API ---
    val allMerchantRulesFlow: Flow<List<MerchantRuleEntity>> = merchantRuleDao.getAllRulesFlow()

    /**
     * The pattern is trimmed and lowercased before storage, so "  Corner Cafe " is stored as
     * "corner cafe". Each call gets a new random id, so it never replaces an existing rule by id.
     */
    suspend fun saveMerchantRule(
        pattern: String,
        categoryId: String,
        categoryName: String,
        defaultAccountId: String? = null
    ) {
        val rule = MerchantRuleEntity(
            id = UUID.randomUUID().toString(),
            merchantPattern = pattern.trim().lowercase(),
            categoryId = categoryId,
            categoryName = categoryName,
            defaultAccountId = defaultAccountId
        )
        merchantRuleDao.insertRule(rule)
    }

    suspend fun deleteMerchantRule(rule: MerchantRuleEntity) {
        merchantRuleDao.deleteRule(rule)
    }

    // --- Budgeting API ---
    fun getBudgetsForMonthFlow(monthYear: String): Flow<List<BudgetEntity>> {
        // monthYear is passed through untouched and must equal the value stored on budget rows for
        // them to be found.
        return budgetDao.getBudgetsForMonthFlow(monthYear)
    }

    suspend fun saveBudget(budget: BudgetEntity) {
        budgetDao.insertBudget(budget)
    }

    suspend fun deleteBudget(budget: BudgetEntity) {
        budgetDao.deleteBudget(budget)
    }

    // --- Recurring API ---
    val activeRecurringFlow: Flow<List<RecurringTransactionEntity>> = recurringTransactionDao.getActiveRecurringFlow()

    suspend fun saveRecurring(recurring: RecurringTransactionEntity) {
        recurringTransactionDao.insertRecurring(recurring)
    }

    suspend fun deleteRecurring(recurring: RecurringTransactionEntity) {
        recurringTransactionDao.deleteRecurring(recurring)
    }

    // --- Pending classification & dashboard ---
    val pendingClassificationFlow: Flow<List<FinancialTransaction>> = transactionDao.getTransactionsByDetectionStatusFlow(DetectionStatus.PENDING_CLASSIFICATION).map { entities ->
        entities.map { it.toDomain() }
    }

    /**
     * combine waits until both flows have emitted once. After that it recomputes the whole
     * snapshot whenever the active accounts or any transaction change.
     */
    val dashboardSnapshotFlow: Flow<FinancialDashboardSnapshot> = combine(
        activeAccountsFlow,
        allTransactionsFlow,
        DashboardSnapshotCombiner()
    )
}
