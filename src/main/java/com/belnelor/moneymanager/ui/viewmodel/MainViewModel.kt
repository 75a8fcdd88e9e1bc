/*
 * Exposes the app's money data to the UI as shared StateFlows, and turns user actions into
 * repository writes, each launched in viewModelScope without returning a result. Every list and
 * report flow stays active only while collected, plus a 5-second grace period, and starts from an
 * empty or zeroed value. The report period is a separate path: choosing a filter recomputes start
 * and end millis in the Asia/Kolkata zone, and that pair drives a repository report query. The
 * classification methods load one pending transaction, rewrite its type, category or income source
 * and loan link, save it, then remove matching pending duplicates. The create methods normalise
 * names and silently skip duplicates, and the delete methods refuse the reserved karj account,
 * category and income source.
 */
package com.belnelor.moneymanager.ui.viewmodel

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.belnelor.moneymanager.autodetect.DiscardedTransactionManager
import com.belnelor.moneymanager.data.local.AppDatabase
import com.belnelor.moneymanager.data.local.entity.CategoryEntity
import com.belnelor.moneymanager.data.local.entity.IncomeSourceEntity
import com.belnelor.moneymanager.data.local.entity.InvoiceEntity
import com.belnelor.moneymanager.data.local.entity.LoanRecordEntity
import com.belnelor.moneymanager.data.local.entity.LoanType
import com.belnelor.moneymanager.data.local.entity.MerchantRuleEntity
import com.belnelor.moneymanager.data.repository.MoneyRepository
import com.belnelor.moneymanager.domain.Account
import com.belnelor.moneymanager.domain.FinancialDashboardSnapshot
import com.belnelor.moneymanager.domain.FinancialTransaction
import com.belnelor.moneymanager.domain.PeriodSummaryReport
import com.belnelor.moneymanager.domain.model.AccountType
import com.belnelor.moneymanager.domain.model.CategoryType
import com.belnelor.moneymanager.domain.model.DetectionStatus
import com.belnelor.moneymanager.domain.model.PaymentChannel
import com.belnelor.moneymanager.domain.model.TransactionType
import java.util.Calendar
import java.util.TimeZone
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Built straight from the database singleton; every flow and action in this view model shares
     * this one repository instance.
     */
    internal val repository = MoneyRepository(AppDatabase.getDatabase(application))

    // Dashboard Snapshot Flow
    val dashboardSnapshot: StateFlow<FinancialDashboardSnapshot> = repository.dashboardSnapshotFlow
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(5000),
            initialValue = FinancialDashboardSnapshot(
                cashAndSavingsBalancePaise = 0,
                totalTrackedAssetsPaise = 0,
                totalCreditCardOutstandingPaise = 0,
                totalCreditCardAvailableLimitPaise = 0,
                totalCreditCardPurchasesPaise = 0,
                totalCreditCardPaymentsPaise = 0,
                totalOtherLoanOutstandingPaise = 0,
                accountBalances = emptyMap()
            )
        )

    // Core Lists Flows
    val activeAccounts: StateFlow<List<Account>> = repository.activeAccountsFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * createAccount reads this flow's current value rather than collecting it. Under
     * WhileSubscribed the value only tracks the database while a collector is active, or within
     * 5 s after one leaves; before any collection it is the empty initial list.
     */
    val allAccounts: StateFlow<List<Account>> = repository.allAccountsFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val allTransactions: StateFlow<List<FinancialTransaction>> = repository.allTransactionsFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Transactions still awaiting the user's decision; the classify methods below take ids from
     * these rows.
     */
    val pendingClassification: StateFlow<List<FinancialTransaction>> = repository.pendingClassificationFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val activeCategories: StateFlow<List<CategoryEntity>> = repository.activeCategoriesFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val incomeSources: StateFlow<List<IncomeSourceEntity>> = repository.activeIncomeSourcesFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val merchantRules: StateFlow<List<MerchantRuleEntity>> = repository.allMerchantRulesFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val allLoans: StateFlow<List<LoanRecordEntity>> = repository.allLoansFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val allInvoices: StateFlow<List<InvoiceEntity>> = repository.allInvoicesFlow
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // Reporting period range state
    private val _selectedPeriod = MutableStateFlow(ReportPeriodFilter.THIS_MONTH)
    /**
     * Read-only view of the chosen filter; only setPeriodFilter changes it.
     */
    val selectedPeriod: StateFlow<ReportPeriodFilter> = _selectedPeriod.asStateFlow()

    /**
     * Starts at the beginning of the current month, which matches the THIS_MONTH default, so the
     * bounds agree with the filter before calculatePeriodBounds first runs.
     */
    internal val _periodStartMillis = MutableStateFlow(getStartOfMonthMillis())
    /**
     * Read-only start bound, rewritten by calculatePeriodBounds on every filter emission.
     */
    val periodStartMillis: StateFlow<Long> = _periodStartMillis.asStateFlow()

    /**
     * Starts at the moment the view model is constructed.
     */
    internal val _periodEndMillis = MutableStateFlow(System.currentTimeMillis())
    /**
     * Read-only end bound; most filters set it to "now" at selection and on every ledger change.
     */
    val periodEndMillis: StateFlow<Long> = _periodEndMillis.asStateFlow()

    /**
     * Each filter emission first rewrites the two bound flows as a side effect, then listens to
     * their pair. The inner and outer flatMapLatest cancel the previous report query whenever the
     * filter or the bounds change, so only the newest range feeds the report.
     */
    val currentPeriodReport: StateFlow<PeriodSummaryReport> = _selectedPeriod
        .flatMapLatest { filter ->
            calculatePeriodBounds(filter)
            // calculatePeriodBounds has already run synchronously before this combine is
            // collected, and both inputs are StateFlows that always hold a value. The first pair
            // therefore carries both new bounds, not a mix of old and new.
            combine(
                _periodStartMillis,
                _periodEndMillis
            ) { start, end -> Pair(start, end) }
                .flatMapLatest { bounds ->
                    repository.getPeriodReportFlow(bounds.first, bounds.second)
                }
        }
        .stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5000),
            PeriodSummaryReport(0,0,0,0,0,0, emptyMap(), emptyMap(), emptyMap(), emptyMap(), emptyMap())
        )

    /**
     * Starts as soon as the view model is created, independent of whether any flow is being
     * collected.
     */
    init {
        // Run initial cleanup of records pointing to missing loans on database
        viewModelScope.launch {
            // Runs once per view model instance, concurrently with the first flow collections.
            repository.purgeOrphanLoanTransactions()
        }
        // The end bound is "now" when computed; moving it up on every ledger change keeps
        // transactions saved since then in the report.
        viewModelScope.launch { repository.allTransactionsFlow.collect { calculatePeriodBounds(_selectedPeriod.value) } }
    }

    /**
     * MutableStateFlow ignores a value equal to the current one, so picking the same filter twice
     * does not recompute the bounds here; init recomputes them on every ledger change.
     */
    fun setPeriodFilter(filter: ReportPeriodFilter) {
        _selectedPeriod.value = filter
    }

    /**
     * Works in the fixed Asia/Kolkata zone rather than the device zone, so day and month edges
     * fall at midnight there. The end defaults to now; only YESTERDAY and LAST_MONTH replace it
     * with the end of a past day or month.
     */
    internal fun calculatePeriodBounds(period: ReportPeriodFilter) {
        val calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Kolkata"))
        val nowMillis = System.currentTimeMillis()
        _periodEndMillis.value = nowMillis

        when (period) {
            // Example: at 15:42:10.123 on the 9th, the start becomes 00:00:00.000 on the 9th and
            // the end stays at 15:42:10.123.
            ReportPeriodFilter.TODAY -> {
                calendar.set(Calendar.HOUR_OF_DAY, 0)
                calendar.set(Calendar.MINUTE, 0)
                calendar.set(Calendar.SECOND, 0)
                calendar.set(Calendar.MILLISECOND, 0)
                _periodStartMillis.value = calendar.timeInMillis
            }
            ReportPeriodFilter.YESTERDAY -> {
                // Calendar.add carries across year boundaries: on 1 January this moves to 31
                // December of the previous year before the time fields are set.
                calendar.add(Calendar.DAY_OF_YEAR, -1)
                calendar.set(Calendar.HOUR_OF_DAY, 0)
                calendar.set(Calendar.MINUTE, 0)
                calendar.set(Calendar.SECOND, 0)
                calendar.set(Calendar.MILLISECOND, 0)
                _periodStartMillis.value = calendar.timeInMillis
                
                // The end becomes the last millisecond of that same day, so the range covers one
                // whole calendar day.
                calendar.set(Calendar.HOUR_OF_DAY, 23)
                calendar.set(Calendar.MINUTE, 59)
                calendar.set(Calendar.SECOND, 59)
                calendar.set(Calendar.MILLISECOND, 999)
                _periodEndMillis.value = calendar.timeInMillis
            }
            ReportPeriodFilter.THIS_WEEK -> {
                // firstDayOfWeek comes from the default locale Calendar.getInstance uses. If it is
                // Sunday, on Wednesday the 10th the start moves back to Sunday the 7th at 00:00.
                calendar.set(Calendar.DAY_OF_WEEK, calendar.firstDayOfWeek)
                calendar.set(Calendar.HOUR_OF_DAY, 0)
                calendar.set(Calendar.MINUTE, 0)
                calendar.set(Calendar.SECOND, 0)
                calendar.set(Calendar.MILLISECOND, 0)
                _periodStartMillis.value = calendar.timeInMillis
            }
            ReportPeriodFilter.THIS_MONTH -> {
                // Example: on 18 May, the start becomes 1 May at 00:00 and the end is the current
                // moment.
                calendar.set(Calendar.DAY_OF_MONTH, 1)
                calendar.set(Calendar.HOUR_OF_DAY, 0)
                calendar.set(Calendar.MINUTE, 0)
                calendar.set(Calendar.SECOND, 0)
                calendar.set(Calendar.MILLISECOND, 0)
                _periodStartMillis.value = calendar.timeInMillis
            }
            ReportPeriodFilter.LAST_MONTH -> {
                // The month is moved back before the day is set, and Calendar clamps the day. On
                // 31 March this gives 28 or 29 February, then the 1st. The end becomes the last
                // day of that month, from getActualMaximum, at 23:59:59.999.
                calendar.add(Calendar.MONTH, -1)
                calendar.set(Calendar.DAY_OF_MONTH, 1)
                calendar.set(Calendar.HOUR_OF_DAY, 0)
                calendar.set(Calendar.MINUTE, 0)
                calendar.set(Calendar.SECOND, 0)
                calendar.set(Calendar.MILLISECOND, 0)
                _periodStartMillis.value = calendar.timeInMillis
                
                // getActualMaximum is read after the month has been moved back, so it gives that
                // month's length: 28 or 29 for February, 31 for January.
                calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH))
                calendar.set(Calendar.HOUR_OF_DAY, 23)
                calendar.set(Calendar.MINUTE, 59)
                calendar.set(Calendar.SECOND, 59)
                calendar.set(Calendar.MILLISECOND, 999)
                _periodEndMillis.value = calendar.timeInMillis
            }
            ReportPeriodFilter.LAST_6_MONTHS -> {
                // The time of day is not cleared: on 15 August at 14:00 the start is 15 February
                // at 14:00, and the end is now.
                calendar.add(Calendar.MONTH, -6)
                _periodStartMillis.value = calendar.timeInMillis
            }
            ReportPeriodFilter.LAST_12_MONTHS -> {
                // Same as the 6-month case but a year back, e.g. 15 August 14:00 gives 15 August
                // of the previous year at 14:00.
                calendar.add(Calendar.MONTH, -12)
                _periodStartMillis.value = calendar.timeInMillis
            }
            ReportPeriodFilter.ALL_TIME -> {
                // The epoch is the start, so the range runs from 1970 up to the current moment.
                _periodStartMillis.value = 0L
            }
        }
    }

    /**
     * Same month start as the THIS_MONTH branch. It is used only for the initial start value.
     */
    private fun getStartOfMonthMillis(): Long {
        val calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Kolkata"))
        calendar.set(Calendar.DAY_OF_MONTH, 1)
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar.timeInMillis
    }

    // =========================================================================
    // ACTIONS
    // =========================================================================

    fun addExpense(
        amountPaise: Long,
        categoryId: String,
        categoryName: String,
        accountId: String,
        paymentChannel: PaymentChannel,
        merchantOrPayee: String?,
        notes: String?,
        receiptPath: String?,
        dateMillis: Long = System.currentTimeMillis()
    ) {
        // Fire-and-forget: the caller gets no result or completion signal, and every argument,
        // including the defaulted date, is passed through unchanged.
        viewModelScope.launch {
            repository.addExpense(
                amountPaise, categoryId, categoryName, accountId,
                paymentChannel, merchantOrPayee, notes, receiptPath, dateMillis
            )
        }
    }

    /**
     * Both the income source and the category may be null; the repository decides which one the
     * record uses.
     */
    fun addIncome(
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
    ) {
        // Launched like the other actions; nothing is validated here before the repository call.
        viewModelScope.launch {
            repository.addIncome(
                amountPaise, incomeSourceId, incomeSourceName, categoryId, categoryName,
                receivingAccountId, paymentChannel, notes, receiptPath, dateMillis
            )
        }
    }

    /**
     * There is no date parameter here, unlike addExpense and addIncome; any timestamp comes from
     * the repository.
     */
    fun transferMoney(
        amountPaise: Long,
        fromAccountId: String,
        toAccountId: String,
        paymentChannel: PaymentChannel,
        notes: String?
    ) {
        // The same account id may be passed as both ends; no comparison is made here.
        viewModelScope.launch {
            repository.transferMoney(amountPaise, fromAccountId, toAccountId, paymentChannel, notes)
        }
    }

    /**
     * Only amounts, the two account ids, the channel and notes reach the repository; the debit and
     * credit effects are decided there.
     */
    fun payCreditCardBill(
        amountPaise: Long,
        payingAccountId: String,
        creditCardId: String,
        paymentChannel: PaymentChannel,
        notes: String?
    ) {
        // Launched independently, so two quick calls may run concurrently.
        viewModelScope.launch {
            repository.payCreditCardBill(amountPaise, payingAccountId, creditCardId, paymentChannel, notes)
        }
    }

    /**
     * A null argument keeps the transaction's existing value, except that the final type decides
     * which of category or income source survives: credit types lose their category, and all other
     * types lose their income source. The row becomes CONFIRMED.
     */
    fun classifyPendingTransaction(
        transactionId: String,
        categoryId: String? = null,
        categoryName: String? = null,
        accountId: String? = null,
        transactionType: TransactionType? = null,
        incomeSourceId: String? = null,
        incomeSourceName: String? = null,
        notes: String? = null,
        saveAsMerchantRule: Boolean = false
    ) {
        viewModelScope.launch {
            // An unknown id ends the coroutine silently: nothing is saved, deleted or learned.
            val tx = repository.getTransactionById(transactionId) ?: return@launch
            // A null type keeps the current one, so this call can confirm a transaction without
            // changing its type.
            val finalType = transactionType ?: tx.type
            
            // Only these three types count as money coming in; every other type, including
            // transfers and card purchases, takes the category branch.
            val isCredit = finalType == TransactionType.INCOME ||
                           finalType == TransactionType.REFUND ||
                           finalType == TransactionType.REVERSAL

            // Credit branch: category fields are cleared even if categoryId was passed in, and
            // income source fields are filled from the arguments or kept.
            val updatedTx = if (isCredit) {
                tx.copy(
                    type = finalType,
                    categoryId = null,
                    categoryName = null,
                    accountId = accountId ?: tx.accountId,
                    incomeSourceId = incomeSourceId ?: tx.incomeSourceId,
                    incomeSourceName = incomeSourceName ?: tx.incomeSourceName,
                    notes = notes ?: tx.notes,
                    detectionStatus = DetectionStatus.CONFIRMED,
                    updatedAt = System.currentTimeMillis()
                )
            } else {
                // Debit branch: income source fields are cleared, and the category comes from the
                // arguments or stays as it was.
                tx.copy(
                    type = finalType,
                    categoryId = categoryId ?: tx.categoryId,
                    categoryName = categoryName ?: tx.categoryName,
                    incomeSourceId = null,
                    incomeSourceName = null,
                    accountId = accountId ?: tx.accountId,
                    notes = notes ?: tx.notes,
                    detectionStatus = DetectionStatus.CONFIRMED,
                    updatedAt = System.currentTimeMillis()
                )
            }
            // Saved before the duplicate cleanup, which passes this row's own id along with the
            // amount, date, final type and bank reference that identify duplicates.
            repository.saveTransaction(updatedTx)

            // Cleanup identical pending queue duplicates
            repository.deletePendingDuplicates(
                tx.amountPaise, tx.dateMillis, finalType, tx.bankReferenceNumber, tx.id
            )

            // User Approved Merchant Categorization Auto-training:
            if (saveAsMerchantRule && !isCredit) {
                // The merchant name comes from the stored transaction, not from an argument.
                val merchantName = tx.merchantOrPayee
                // The rule needs categoryId and categoryName passed in this call; a category kept
                // from the old row does not count. A blank merchant name also skips the rule.
                if (!merchantName.isNullOrBlank() && !categoryId.isNullOrBlank() && !categoryName.isNullOrBlank()) {
                    repository.saveMerchantRule(merchantName, categoryId, categoryName)
                }
            }
        }
    }

    /**
     * Turns a pending transaction into the first movement of a new loan. The loan's principal and
     * issue date are copied from the transaction, and the transaction is rewritten to point at the
     * loan.
     */
    fun classifyAsNewLoan(
        transactionId: String,
        personName: String,
        personPhone: String? = null,
        loanType: LoanType,
        accountId: String,
        notes: String? = null
    ) {
        viewModelScope.launch {
            // Nothing is created when the transaction id is unknown.
            val tx = repository.getTransactionById(transactionId) ?: return@launch
            
            // A random UUID, unlike createLoan's time-based id.
            val newLoanId = UUID.randomUUID().toString()
            val nowMillis = System.currentTimeMillis()
            
            val normalizedPerson = personName.trim()
            // A blank phone becomes null; a non-blank one is kept as given, without trimming.
            val normalizedPhone = if (!personPhone.isNullOrBlank()) personPhone else null
            
            // Principal equals the transaction amount, nothing is paid yet, no due date is set and
            // interest is zero, e.g. a 50000-paise transaction gives a loan of 50000 with 0 paid.
            val loan = LoanRecordEntity(
                id = newLoanId,
                personName = normalizedPerson,
                personPhone = normalizedPhone,
                type = loanType,
                principalPaise = tx.amountPaise,
                repaidPaise = 0L,
                startDateMillis = tx.dateMillis,
                dueDateMillis = null,
                interestRatePercent = 0.0,
                notes = notes?.takeIf { it.isNotBlank() }
            )
            // The loan is saved before the transaction, so the loanId written below refers to a
            // stored row.
            repository.saveLoan(loan)

            // The account only decides the transaction type for lent money; a missing account
            // counts as non-card.
            val account = repository.getAccountById(accountId)
            
            // Money lent leaves the chosen account; money borrowed arrives as income.
            val updatedTx = if (loanType == LoanType.LENT) {
                // Outward Karj Diya -> Expense or Credit Card Purchase
                val finalTxType = if (account?.accountType == AccountType.CREDIT_CARD) {
                    // A card account records the lent amount as a card purchase.
                    TransactionType.CREDIT_CARD_PURCHASE
                } else {
                    // Any other account type, or an unknown account, records it as an expense.
                    TransactionType.EXPENSE
                }
                // With notes null and person "A", the notes become "Loan given to A. " trimmed to
                // "Loan given to A."; given notes are appended after the fixed sentence.
                tx.copy(
                    type = finalTxType,
                    categoryId = "cat_karj_diya",
                    categoryName = "Karj Diya (उधार दिया)",
                    incomeSourceId = null,
                    incomeSourceName = null,
                    accountId = accountId,
                    title = "Karj Given to ${personName.trim()}",
                    notes = "Loan given to ${personName.trim()}. ${notes ?: ""}".trim(),
                    detectionStatus = DetectionStatus.CONFIRMED,
                    loanId = newLoanId,
                    updatedAt = nowMillis
                )
            } else {
                // Inward Karj Liya -> Income
                tx.copy(
                    type = TransactionType.INCOME,
                    categoryId = null,
                    categoryName = null,
                    incomeSourceId = "source_karj_liya",
                    incomeSourceName = "Karj Liya (उधार लिया)",
                    accountId = accountId,
                    title = "Karj Taken from ${personName.trim()}",
                    notes = "Karj borrowed from ${personName.trim()}. ${notes ?: ""}".trim(),
                    detectionStatus = DetectionStatus.CONFIRMED,
                    loanId = newLoanId,
                    updatedAt = nowMillis
                )
            }
            // The duplicate cleanup that follows uses the rewritten type, not the original one,
            // together with the original amount, date and bank reference.
            repository.saveTransaction(updatedTx)

            // Cleanup identical pending queue duplicates
            repository.deletePendingDuplicates(
                tx.amountPaise, tx.dateMillis, updatedTx.type, tx.bankReferenceNumber, tx.id
            )
        }
    }

    /**
     * The repayment is stored on the loan first, before the transaction is rewritten. Lent loans
     * turn the transaction into a REFUND; borrowed loans turn it into an outgoing expense or card
     * purchase.
     */
    fun classifyAsLoanRepayment(
        transactionId: String,
        loan: LoanRecordEntity,
        accountId: String,
        notes: String? = null
    ) {
        viewModelScope.launch {
            // An unknown transaction id stops before the loan is touched.
            val tx = repository.getTransactionById(transactionId) ?: return@launch
            
            // Store the repayment on the loan
            repository.recordLoanRepayment(loan.id, tx.amountPaise)
            
            // The account only matters for borrowed loans, where a card account changes the type.
            val account = repository.getAccountById(accountId)
            // One timestamp is shared by the rewritten row's updatedAt.
            val nowMillis = System.currentTimeMillis()
            
            // The loan object passed in decides the direction; its type and personName are used as
            // given.
            val updatedTx = if (loan.type == LoanType.LENT) {
                // Incoming repayment of lent karj -> refund
                tx.copy(
                    type = TransactionType.REFUND,
                    categoryId = null,
                    categoryName = null,
                    incomeSourceId = "source_karj_liya",
                    incomeSourceName = "Karj Liya (उधार लिया)",
                    accountId = accountId,
                    title = "Karj Repayment from ${loan.personName}",
                    notes = "Karj repayment received from ${loan.personName}. ${notes ?: ""}".trim(),
                    detectionStatus = DetectionStatus.CONFIRMED,
                    loanId = loan.id,
                    updatedAt = nowMillis
                )
            } else {
                // Outgoing repayment of borrowed karj -> expense or credit card purchase category
                val finalTxType = if (account?.accountType == AccountType.CREDIT_CARD) {
                    // Paying back borrowed money from a card account is recorded as a card
                    // purchase.
                    TransactionType.CREDIT_CARD_PURCHASE
                } else {
                    // Any other account, or an unknown one, records the repayment as an expense.
                    TransactionType.EXPENSE
                }
                // Repaying a borrowed loan is filed under the same reserved category as lending,
                // with the loan id attached.
                tx.copy(
                    type = finalTxType,
                    categoryId = "cat_karj_diya",
                    categoryName = "Karj Diya (उधार दिया)",
                    incomeSourceId = null,
                    incomeSourceName = null,
                    accountId = accountId,
                    title = "Karj Repaid to ${loan.personName}",
                    notes = "Repaid borrowed karj to ${loan.personName}. ${notes ?: ""}".trim(),
                    detectionStatus = DetectionStatus.CONFIRMED,
                    loanId = loan.id,
                    updatedAt = nowMillis
                )
            }
            // The cleanup below again uses the new type, so duplicates are matched against the
            // confirmed form of the transaction.
            repository.saveTransaction(updatedTx)

            // Cleanup identical pending queue duplicates
            repository.deletePendingDuplicates(
                tx.amountPaise, tx.dateMillis, updatedTx.type, tx.bankReferenceNumber, tx.id
            )
        }
    }

    /**
     * Only updatedAt is changed here; all other fields are written as the caller built them.
     */
    fun updateTransaction(transaction: FinancialTransaction) {
        // Uses repository.updateTransaction, unlike the classify methods, which call
        // saveTransaction.
        viewModelScope.launch {
            repository.updateTransaction(transaction.copy(updatedAt = System.currentTimeMillis()))
        }
    }

    /**
     * Records the deleted row with DiscardedTransactionManager, keyed by bank reference, date,
     * amount and type name, before deleting it.
     */
    fun deleteTransaction(id: String) {
        viewModelScope.launch {
            // The row is read first because the discard record and the duplicate cleanup need its
            // fields.
            val tx = repository.getTransactionById(id)
            // When the id is unknown, the discard marking and the cleanup are skipped, but the
            // delete below still runs.
            if (tx != null) {
                // 1. Mark the transaction as discarded
                DiscardedTransactionManager.markDiscarded(
                    context = getApplication(),
                    ref = tx.bankReferenceNumber,
                    dateMillis = tx.dateMillis,
                    amountPaise = tx.amountPaise,
                    type = tx.type.name
                )
                
                // 2. Clear matching pending duplicates from the queue
                if (tx.detectionStatus == DetectionStatus.PENDING_CLASSIFICATION) {
                    // Only a still-pending transaction clears its matching pending copies;
                    // confirmed rows leave the queue alone.
                    repository.deletePendingDuplicates(
                        tx.amountPaise, tx.dateMillis, tx.type, tx.bankReferenceNumber, tx.id
                    )
                }
            }
            // Runs whether or not the lookup found a row.
            repository.deleteTransaction(id)
        }
    }

    // Account operations CRUD
    fun createAccount(
        name: String,
        type: AccountType,
        openingBalancePaise: Long,
        bankOrProvider: String? = null,
        lastFourDigits: String? = null,
        creditLimitPaise: Long? = 0L,
        billingDayOfMonth: Int? = null,
        dueDayOfMonth: Int? = null
    ) {
        // Duplicates are checked against the in-memory allAccounts snapshot, not a fresh database
        // read.
        viewModelScope.launch {
            val trimmedName = name.trim()
            // A blank name creates nothing.
            if (trimmedName.isBlank()) return@launch
            
            // Example: " Food & Bills " becomes "food and bills", so "&" and "and" spellings
            // collide.
            val normalizedTarget = trimmedName.replace("&", "and").lowercase()
            // Only unarchived accounts in this snapshot block creation; an archived one with the
            // same name or provider does not.
            val allAccountsList = allAccounts.value
            
            // With a provider, duplicates are judged by type and provider alone, whatever the
            // name. A second BANK with provider " HDFC " is rejected if an active BANK with
            // provider "hdfc" exists.
            if (bankOrProvider != null) {
                // Bank/wallet choice. Check for duplicate by type and provider name
                val bankTarget = bankOrProvider.trim().lowercase()
                // Provider values are trimmed and lowercased on both sides before comparison.
                val exists = allAccountsList.any { acc ->
                    acc.accountType == type && 
                    !acc.isArchived && 
                    acc.bankOrProvider?.trim()?.lowercase() == bankTarget
                }
                // A duplicate ends the call silently; the caller is not told.
                if (exists) {
                    return@launch // Prevent duplicate creation
                }
            } else {
                // Custom name/option. Check name by type and normalized target
                val exists = allAccountsList.any { acc ->
                    acc.accountType == type && 
                    !acc.isArchived && 
                    acc.name.trim().replace("&", "and").lowercase() == normalizedTarget
                }
                // Without a provider, the normalised name and the type decide, so the same name
                // under a different type is allowed.
                if (exists) {
                    return@launch // Prevent duplicate creation
                }
            }

            // Non-card accounts always get a 0 limit; card accounts keep the passed value, which
            // may be null and is then stored as 0.
            val finalCreditLimit = if (type == AccountType.CREDIT_CARD) creditLimitPaise else 0L
            
            // Fall back to default days if missing or out of range
            val finalBilling = if (type == AccountType.CREDIT_CARD) {
                // A missing billing day defaults to 20.
                val b = billingDayOfMonth ?: 20
                // Only 1–31 is accepted, without checking month length: 0 or 35 becomes 20, while
                // 31 is kept.
                if (b < 1 || b > 31) 20 else b
            } else null
            
            val finalDue = if (type == AccountType.CREDIT_CARD) {
                // A missing due day defaults to 5.
                val d = dueDayOfMonth ?: 5
                // The same range rule applies: 45 becomes 5, and 28 stays 28.
                if (d < 1 || d > 31) 5 else d
            } else null
            
            // The when is exhaustive over AccountType, so a new type must be given a label here.
            val iconType = when(type) {
                AccountType.CASH -> "Cash"
                // Only BANK accounts look at the provider, trimmed and lowercased; an unknown or
                // null provider gives "Bank".
                AccountType.BANK -> when (bankOrProvider?.lowercase()?.trim()) {
                    "sbi" -> "SBI"
                    "hdfc" -> "HDFC"
                    "icici" -> "iCici"
                    "kotak" -> "Kotak"
                    "andhra bank mobile app" -> "Andhra"
                    else -> "Bank"
                }
                // Card, savings and wallet labels ignore the provider.
                AccountType.CREDIT_CARD -> "CreditCard"
                AccountType.SAVINGS -> "Savings"
                AccountType.WALLET -> "Wallet"
                AccountType.UPI_CHANNEL, AccountType.OTHER_ASSET, AccountType.OTHER_CREDIT_LOAN -> "Other"
            }

            // The id joins the current millis with Random.nextInt(1000, 9999), whose upper bound
            // is exclusive, so the suffix is 1000–9998. The current balance starts equal to the
            // opening balance.
            val newAccount = Account(
                id = "acc_manual_${System.currentTimeMillis()}_${kotlin.random.Random.nextInt(1000, 9999)}",
                name = trimmedName,
                accountType = type,
                openingBalancePaise = openingBalancePaise,
                creditLimitPaise = finalCreditLimit ?: 0L,
                bankOrProvider = bankOrProvider?.trim()?.takeIf { it.isNotBlank() },
                lastFourDigits = lastFourDigits?.trim()?.takeIf { it.isNotBlank() },
                billingDayOfMonth = finalBilling,
                dueDayOfMonth = finalDue,
                isArchived = false,
                updatedAt = System.currentTimeMillis()
            )
            
            // Inserted only after every duplicate check has passed.
            repository.saveAccount(newAccount)
        }
    }

    /**
     * Stamps updatedAt; everything else is written as passed in.
     */
    fun updateAccount(account: Account) {
        viewModelScope.launch {
            repository.updateAccount(account.copy(updatedAt = System.currentTimeMillis()))
        }
    }

    /**
     * The guard runs synchronously and looks only at the name: any account whose name contains
     * "Karj" (any case) or the Hindi term is never deleted. Renaming an account changes whether it
     * is protected.
     */
    fun deleteAccount(account: Account) {
        // Karj (loan) accounts cannot be deleted
        if (account.name.contains("Karj", ignoreCase = true) || account.name.contains("उधार", ignoreCase = true)) {
            // Returns before any coroutine starts; the caller is not told.
            return
        }
        viewModelScope.launch {
            repository.deleteAccount(account)
        }
    }

    /**
     * Archiving goes by id only; the repository decides what archiving changes.
     */
    fun archiveAccount(id: String) {
        viewModelScope.launch {
            repository.archiveAccount(id)
        }
    }

    // Category Operations CRUD
    fun createCategory(name: String, type: CategoryType, colorHex: String = "#FF9800") {
        // Unlike createAccount, this reads categories straight from the repository, not from a
        // flow snapshot.
        viewModelScope.launch {
            val trimmedName = name.trim()
            // A blank name creates nothing.
            if (trimmedName.isBlank()) return@launch
            
            val normalizedNewName = trimmedName.replace("&", "and").lowercase()
            
            // Archived categories are returned too, but they are skipped in the check below, so
            // their names can be reused.
            val categories = repository.getAllCategories()
            val exists = categories.any { existing ->
                if (existing.isArchived) return@any false
                // The same "&"→"and", trim and lowercase normalisation as for accounts.
                val normalizedExisting = existing.name.trim().replace("&", "and").lowercase()
                // A clash needs an equal normalised name and a matching type group by
                // repository.isCategoryGroupMatch. The two reserved ids never count as clashes, so
                // a new category may share their name.
                normalizedExisting == normalizedNewName &&
                repository.isCategoryGroupMatch(type, existing.type) &&
                existing.id != "cat_karj_diya" && existing.id != "source_karj_liya"
            }
            
            if (exists) {
                return@launch // Prevent duplicate creation
            }

            // The id comes from the current millis, and the given colour, default "#FF9800", is
            // stored as is.
            repository.saveCategory(
                CategoryEntity(
                    id = "cat_manual_${System.currentTimeMillis()}",
                    name = trimmedName,
                    type = type,
                    colorHex = colorHex
                )
            )
        }
    }

    /**
     * Unlike updateAccount, updatedAt is not stamped here; the category is saved exactly as
     * passed.
     */
    fun updateCategory(category: CategoryEntity) {
        viewModelScope.launch {
            repository.saveCategory(category)
        }
    }

    /**
     * Refused when the id is the reserved one or the name contains either the English or the Hindi
     * label, checked without regard to case.
     */
    fun deleteCategory(category: CategoryEntity) {
        // Prevent deletion of the special "Karj Diya" category
        if (category.id == "cat_karj_diya" || 
            category.name.contains("Karj Diya", ignoreCase = true) || 
            category.name.contains("उधार दिया", ignoreCase = true)) {
            // Returns synchronously without launching anything.
            return
        }
        viewModelScope.launch {
            repository.deleteCategory(category)
        }
    }

    // Income Source Operations CRUD
    fun createIncomeSource(name: String) {
        // Income sources have no type, so only the normalised name decides duplicates.
        viewModelScope.launch {
            val trimmedName = name.trim()
            // A blank name creates nothing.
            if (trimmedName.isBlank()) return@launch
            
            val normalizedNewName = trimmedName.replace("&", "and").lowercase()
            
            // All sources are fetched; archived ones are skipped in the check so their names can
            // be reused.
            val existingSources = repository.getAllIncomeSources()
            val exists = existingSources.any { existing ->
                if (existing.isArchived) return@any false
                val normalizedExisting = existing.name.trim().replace("&", "and").lowercase()
                // The reserved karj source never counts as a clash, so a source with its name can
                // still be created.
                normalizedExisting == normalizedNewName &&
                existing.id != "source_karj_liya"
            }
            
            if (exists) {
                return@launch // Prevent duplicate creation
            }

            // The id comes from the current millis, with an "source_manual_" prefix.
            repository.saveIncomeSource(
                IncomeSourceEntity(
                    id = "source_manual_${System.currentTimeMillis()}",
                    name = trimmedName
                )
            )
        }
    }

    /**
     * Saved as passed, without stamping updatedAt.
     */
    fun updateIncomeSource(source: IncomeSourceEntity) {
        viewModelScope.launch {
            repository.saveIncomeSource(source)
        }
    }

    /**
     * The same guard as deleteCategory, applied to the reserved income source id and its two
     * labels.
     */
    fun deleteIncomeSource(source: IncomeSourceEntity) {
        // Prevent deletion of the special "Karj Liya" income source
        if (source.id == "source_karj_liya" || 
            source.name.contains("Karj Liya", ignoreCase = true) || 
            source.name.contains("उधार लिया", ignoreCase = true)) {
            // Returns synchronously without launching anything.
            return
        }
        viewModelScope.launch {
            repository.deleteIncomeSource(source)
        }
    }

    // Loan tracking operations
    fun createLoan(
        personName: String,
        personPhone: String?,
        type: LoanType,
        principalPaise: Long,
        accountId: String? = null,
        categoryId: String? = null,
        categoryName: String? = null,
        dueDateMillis: Long? = null,
        interestRatePercent: Double = 0.0,
        notes: String? = null
    ) {
        // The loan is always stored when the name is non-blank. A linked transaction is added only
        // when an account id is given, for the full principal, dated now and marked MANUAL.
        viewModelScope.launch {
            val trimmedName = personName.trim()
            // A blank person name aborts before anything is stored.
            if (trimmedName.isBlank()) return@launch

            // A time-based id; this same id is written into the linked transaction's loanId.
            val loanId = "loan_manual_${System.currentTimeMillis()}"
            // The issue date is the moment of the call, and a blank phone or blank notes are
            // stored as null.
            val newLoan = LoanRecordEntity(
                id = loanId,
                personName = trimmedName,
                personPhone = personPhone?.trim()?.takeIf { it.isNotBlank() },
                type = type,
                principalPaise = principalPaise,
                repaidPaise = 0L,
                startDateMillis = System.currentTimeMillis(),
                dueDateMillis = dueDateMillis,
                interestRatePercent = interestRatePercent,
                notes = notes?.trim()?.takeIf { it.isNotBlank() },
                updatedAt = System.currentTimeMillis()
            )
            // Inserted before the linked transaction so the loanId refers to a stored loan.
            repository.saveLoan(newLoan)

            // Without an account, the loan stands alone and no balance changes are recorded here.
            if (!accountId.isNullOrBlank()) {
                // The account may be null for an unknown id; the channel then falls back to OTHER.
                val accountEntity = repository.getAccountById(accountId)
                // Channels are mapped by account type: cash→CASH, card→CARD, bank or savings→UPI,
                // wallet→WALLET.
                val chan = when (accountEntity?.accountType) {
                    AccountType.CASH -> PaymentChannel.CASH
                    AccountType.CREDIT_CARD -> PaymentChannel.CARD
                    AccountType.BANK, AccountType.SAVINGS -> PaymentChannel.UPI
                    AccountType.WALLET -> PaymentChannel.WALLET
                    else -> PaymentChannel.OTHER
                }

                // Lent money is an outflow from the account, and borrowed money an inflow.
                if (type == LoanType.LENT) {
                    // Karj Diya (Lent) acts as an expense, subtracting from liquid cash/bank
                    val txType = if (accountEntity?.accountType == AccountType.CREDIT_CARD) {
                        TransactionType.CREDIT_CARD_PURCHASE
                    } else {
                        TransactionType.EXPENSE
                    }
                    // Given non-blank notes replace the default sentence entirely; they are not
                    // appended, unlike classifyAsNewLoan.
                    val expenseTx = FinancialTransaction(
                        id = UUID.randomUUID().toString(),
                        type = txType,
                        amountPaise = principalPaise,
                        dateMillis = System.currentTimeMillis(),
                        categoryId = "cat_karj_diya",
                        categoryName = "Karj Diya (उधार दिया)",
                        paymentChannel = chan,
                        accountId = accountId,
                        title = "Karj Given to $trimmedName",
                        notes = (notes?.takeIf { it.isNotBlank() } ?: "Loan given to $trimmedName.").trim(),
                        detectionStatus = DetectionStatus.MANUAL,
                        loanId = loanId
                    )
                    // Saved with the reserved karj category and the new loan id.
                    repository.saveTransaction(expenseTx)
                } else {
                    // Karj Liya (Borrowed) acts as an income, adding to liquid cash/bank
                    val incomeTx = FinancialTransaction(
                        id = UUID.randomUUID().toString(),
                        type = TransactionType.INCOME,
                        amountPaise = principalPaise,
                        dateMillis = System.currentTimeMillis(),
                        incomeSourceId = "source_karj_liya",
                        incomeSourceName = "Karj Liya (उधार लिया)",
                        paymentChannel = chan,
                        accountId = accountId,
                        title = "Karj Borrowed from $trimmedName",
                        notes = (notes?.takeIf { it.isNotBlank() } ?: "Borrowed karj from $trimmedName.").trim(),
                        detectionStatus = DetectionStatus.MANUAL,
                        loanId = loanId
                    )
                    // Saved with the reserved karj income source and the new loan id.
                    repository.saveTransaction(incomeTx)
                }
            }
        }
    }

    /**
     * The repayment is stored on the loan first. A linked transaction dated now follows only when
     * a non-blank account id is given.
     */
    fun recordLoanRepayment(
        loan: LoanRecordEntity,
        repaymentAmountPaise: Long,
        accountId: String? = null,
        notes: String? = null
    ) {
        viewModelScope.launch {
            // Runs even when no account is given, so the loan balance changes without any
            // transaction.
            repository.recordLoanRepayment(loan.id, repaymentAmountPaise)

            // A linked transaction is only recorded when an account is given
            val resolvedAccountId = accountId?.takeIf { it.isNotBlank() } ?: return@launch
            // Shared by the linked transaction's date.
            val nowMillis = System.currentTimeMillis()
            // An unknown account gives null, which leads to channel OTHER and a non-card type.
            val account = repository.getAccountById(resolvedAccountId)
            // The same account-type-to-channel mapping as createLoan.
            val channel = when (account?.accountType) {
                AccountType.CASH -> PaymentChannel.CASH
                AccountType.CREDIT_CARD -> PaymentChannel.CARD
                AccountType.BANK, AccountType.SAVINGS -> PaymentChannel.UPI
                AccountType.WALLET -> PaymentChannel.WALLET
                else -> PaymentChannel.OTHER
            }

            // Repaying borrowed money goes out of the account; a repayment of lent money comes in
            // as a REFUND.
            val linkedTx = if (loan.type == LoanType.BORROWED) {
                // Outgoing repayment of borrowed karj -> expense or credit card purchase
                val txType = if (account?.accountType == AccountType.CREDIT_CARD) {
                    // A card account records the repayment as a card purchase.
                    TransactionType.CREDIT_CARD_PURCHASE
                } else {
                    // Any other or unknown account records it as an expense.
                    TransactionType.EXPENSE
                }
                // Filed under the reserved karj category; non-blank notes replace the default
                // text.
                FinancialTransaction(
                    id = UUID.randomUUID().toString(),
                    type = txType,
                    amountPaise = repaymentAmountPaise,
                    dateMillis = nowMillis,
                    categoryId = "cat_karj_diya",
                    categoryName = "Karj Diya (उधार दिया)",
                    paymentChannel = channel,
                    accountId = resolvedAccountId,
                    title = "Karj Repaid to ${loan.personName}",
                    notes = notes?.takeIf { it.isNotBlank() } ?: "Repaid karj to ${loan.personName}",
                    detectionStatus = DetectionStatus.MANUAL,
                    loanId = loan.id
                )
            } else {
                // Incoming repayment of lent karj -> refund
                FinancialTransaction(
                    id = UUID.randomUUID().toString(),
                    type = TransactionType.REFUND,
                    amountPaise = repaymentAmountPaise,
                    dateMillis = nowMillis,
                    categoryId = null,
                    categoryName = null,
                    incomeSourceId = "source_karj_liya",
                    incomeSourceName = "Karj Liya (उधार लिया)",
                    paymentChannel = channel,
                    accountId = resolvedAccountId,
                    title = "Karj Repayment from ${loan.personName}",
                    notes = notes?.takeIf { it.isNotBlank() } ?: "Repayment received from ${loan.personName}",
                    detectionStatus = DetectionStatus.MANUAL,
                    loanId = loan.id
                )
            }
            // Saved after the loan update, and stamped MANUAL rather than CONFIRMED.
            repository.saveTransaction(linkedTx)
        }
    }

    /**
     * Only the loan is passed on; whatever happens to transactions linked to it is decided in the
     * repository.
     */
    fun deleteLoan(loan: LoanRecordEntity) {
        viewModelScope.launch {
            repository.deleteLoan(loan)
        }
    }

    // Rescan SMS and notify the caller when done
    fun triggerFullRefresh(
        context: Context,
        onComplete: () -> Unit = {}
    ) {
        // Runs the full refresh (inbox sync, update check, cloud listener, expiry downgrade), then
        // waits 500 ms before calling onComplete. The callback runs in viewModelScope and never
        // runs if the scope is cancelled first.
        viewModelScope.launch {
            runFullRefresh(context, this@MainViewModel) {}
            delay(500)
            onComplete()
        }
    }

    /**
     * Saved exactly as passed, without any timestamp change.
     */
    fun saveInvoice(invoice: InvoiceEntity) {
        viewModelScope.launch {
            repository.saveInvoice(invoice)
        }
    }

    /**
     * Deleted by the entity passed in, without any checks here.
     */
    fun deleteInvoice(invoice: InvoiceEntity) {
        viewModelScope.launch {
            repository.deleteInvoice(invoice)
        }
    }
}
