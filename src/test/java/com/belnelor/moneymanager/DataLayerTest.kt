/*
 * Tests the Room database and MoneyRepository without any UI: default seeding, balances and card
 * totals, period reports, formatting and parsing of amounts, filtering by detection status,
 * archiving, input validation, duplicate cleanup and loan deletion. Before each test, the
 * AppDatabase singleton is closed and nulled through reflection, so openDatabase builds a fresh
 * instance whose seeding runs on a scope the test can join. Amounts are in paise, and dates are
 * june10 plus whole days.
 */
package com.belnelor.moneymanager

import androidx.test.core.app.ApplicationProvider
import com.belnelor.moneymanager.data.currency.CurrencyManager
import com.belnelor.moneymanager.data.local.AppDatabase
import com.belnelor.moneymanager.data.local.entity.LoanRecordEntity
import com.belnelor.moneymanager.data.local.entity.LoanStatus
import com.belnelor.moneymanager.data.local.entity.LoanType
import com.belnelor.moneymanager.data.repository.MoneyRepository
import com.belnelor.moneymanager.domain.FinancialEngine
import com.belnelor.moneymanager.domain.FinancialTransaction
import com.belnelor.moneymanager.domain.model.DetectionStatus
import com.belnelor.moneymanager.domain.model.PaymentChannel
import com.belnelor.moneymanager.domain.model.TransactionType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    /**
     * Ids of the three accounts that seeding creates.
     */
    private val cash = "default_cash_acc"
    private val bank = "default_bank_acc"
    private val card = "default_cc_acc"
    private val june10 = 1_717_977_600_000L // 2024-06-10T00:00Z
    /**
     * One day in milliseconds.
     */
    private val day = 86_400_000L

    @Before
    fun resetDatabase() = closeDatabase()

    /**
     * The private static INSTANCE is reached by reflection; the old database is closed before it
     * is cleared, so its connection is released.
     */
    private fun closeDatabase() {
        val field = AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
        (field.get(null) as AppDatabase?)?.close()
        field.set(null, null)
    }

    /** Opens the app database and waits for both seeding passes that the open launches. */
    private fun openDatabase(): AppDatabase {
        // The test joins this job's children to wait for seeding; SupervisorJob stops one failing
        // child from cancelling the others.
        val job = SupervisorJob()
        val db = AppDatabase.getDatabase(ApplicationProvider.getApplicationContext(), CoroutineScope(Dispatchers.IO + job))
        // Opening the writable database triggers seeding. Without this step no children would
        // exist yet, and the join would return at once.
        db.openHelper.writableDatabase
        // Joins the children present at this moment, which are the seeding passes just launched.
        runBlocking { job.children.toList().joinAll() }
        return db
    }

    /**
     * Builds a cash-account transaction dated june10 with the given type, amount and status.
     */
    private fun tx(id: String, type: TransactionType, amount: Long, status: DetectionStatus, date: Long = june10) =
        FinancialTransaction(id = id, type = type, amountPaise = amount, dateMillis = date, accountId = cash, detectionStatus = status)

    @Test
    fun firstOpenSeedsDefaultsOnce() = runBlocking {
        // Opened twice on the same files: the second open must not seed again, so the counts stay
        // at 3 accounts, 14 categories and 10 sources.
        repeat(2) {
            closeDatabase()
            val db = openDatabase()
            assertEquals(setOf(cash, bank, card), db.accountDao().getAllAccounts().map { it.id }.toSet())
            val categories = db.categoryDao().getAllCategories()
            assertEquals(14, categories.size)
            assertTrue(categories.any { it.id == "cat_karj_diya" })
            val sources = db.incomeSourceDao().getAllIncomeSources()
            assertEquals(10, sources.size)
            assertTrue(sources.any { it.id == "source_karj_liya" })
        }
    }

    @Test
    fun manualEntriesMoveBalancesAndCardTotals() = runBlocking {
        val repo = MoneyRepository(openDatabase())
        // Worked through: bank +100,000; cash -20,000; a transfer of 50,000 from bank to cash
        // leaves bank 50,000 and cash 30,000; the card spends 30,000; a bill payment of 10,000
        // from bank leaves bank 40,000 and the card owing 20,000.
        repo.addIncome(100_000, "s1", "Salary", null, null, bank, PaymentChannel.UPI, null, null)
        repo.addExpense(20_000, "c1", "Food", cash, PaymentChannel.CASH, "Shop", null, null)
        repo.transferMoney(50_000, bank, cash, notes = null)
        repo.addExpense(30_000, "c1", "Food", card, PaymentChannel.CARD, null, null, null)
        repo.payCreditCardBill(10_000, bank, card, notes = null)

        val snap = repo.dashboardSnapshotFlow.first()
        assertEquals(mapOf(cash to 30_000L, bank to 40_000L, card to 20_000L), snap.accountBalances)
        // Cash and savings equals the cash account alone here, while tracked assets add cash and
        // bank (70,000) and leave the card debt out.
        assertEquals(30_000, snap.cashAndSavingsBalancePaise)
        assertEquals(70_000, snap.totalTrackedAssetsPaise)
        assertEquals(20_000, snap.totalCreditCardOutstandingPaise)
        // Available credit is the default card's limit of 5,000,000 paise minus its 20,000
        // outstanding.
        assertEquals(5_000_000 - 20_000L, snap.totalCreditCardAvailableLimitPaise)
        assertEquals(30_000, snap.totalCreditCardPurchasesPaise)
        assertEquals(10_000, snap.totalCreditCardPaymentsPaise)
    }

    @Test
    fun periodReportSumsOneMonthByCategoryAndSource() = runBlocking {
        val repo = MoneyRepository(openDatabase())
        repo.addIncome(100_000, "s1", "Salary", null, null, bank, PaymentChannel.UPI, null, null, june10)
        repo.addIncome(5_000, null, null, null, null, cash, PaymentChannel.CASH, null, null, june10 + day)
        repo.addExpense(2_000, "c1", "Food", cash, PaymentChannel.CASH, null, null, null, june10 + 2 * day)
        repo.addExpense(3_000, "c1", "Food", card, PaymentChannel.CARD, null, null, null, june10 + 3 * day)
        repo.addExpense(1_000, "c2", "Rent", bank, PaymentChannel.UPI, null, null, null, june10 + 4 * day)
        repo.addExpense(9_999, "c2", "Rent", bank, PaymentChannel.UPI, null, null, null, june10 - 10 * day)
        repo.addExpense(9_999, "c2", "Rent", bank, PaymentChannel.UPI, null, null, null, june10 + 21 * day)

        // The window runs from nine days before june10 to one millisecond short of day 21. Both
        // 9,999 rent rows fall outside it, one ten days before and one at exactly day 21, so
        // expenses are 2,000 + 3,000 + 1,000 = 6,000, and the card expense counts under Food.
        val report = repo.getPeriodReportFlow(june10 - 9 * day, june10 + 21 * day - 1).first()
        assertEquals(105_000, report.totalIncomePaise)
        assertEquals(6_000, report.totalExpensePaise)
        assertEquals(mapOf("Food" to 5_000L, "Rent" to 1_000L), report.expenseByCategory)
        // The income with no source name is grouped as Other Income.
        assertEquals(mapOf("Salary" to 100_000L, "Other Income" to 5_000L), report.incomeBySource)
    }

    @Test
    fun currencyFormatsIndianAndWesternGrouping() {
        CurrencyManager.setCurrencyByCode("INR")
        // 1,234,567,890 paise is grouped in lakhs and crores for INR and in thousands for USD, and
        // a negative amount puts the sign before the symbol.
        assertEquals("₹1,23,45,678.90", FinancialEngine.formatRupees(1_234_567_890))
        CurrencyManager.setCurrencyByCode("USD")
        assertEquals("$12,345,678.90", FinancialEngine.formatRupees(1_234_567_890))
        assertEquals("-$1.05", FinancialEngine.formatRupees(-105))
        // The currency is set back to INR, as CurrencyManager is global state.
        CurrencyManager.setCurrencyByCode("INR")
    }

    @Test
    fun amountTextParsesToPaise() {
        // ₹1,234.5 becomes 123,450 paise. The dot in Rs.500 is not taken as a decimal point. The
        // extra digit in -12.999 is dropped, not rounded, giving -1,299. Text that cannot be
        // parsed gives 0.
        assertEquals(123_450L, FinancialEngine.parseRupeesToPaise("₹1,234.5"))
        assertEquals(50L, FinancialEngine.parseRupeesToPaise(".50"))
        assertEquals(50_000L, FinancialEngine.parseRupeesToPaise("Rs.500"))
        assertEquals(-1_299L, FinancialEngine.parseRupeesToPaise("-12.999"))
        assertEquals(0L, FinancialEngine.parseRupeesToPaise("abc"))
    }

    @Test
    fun pendingFailedAndDuplicateRowsLeftOutOfBalancesAndReports() = runBlocking {
        val repo = MoneyRepository(openDatabase())
        // Only the CONFIRMED row counts: pending, failed and suspected-duplicate rows change
        // neither the cash balance nor the report. The one-day window matches because every row is
        // dated exactly june10.
        repo.saveTransaction(tx("p", TransactionType.INCOME, 5_000, DetectionStatus.PENDING_CLASSIFICATION))
        repo.saveTransaction(tx("f", TransactionType.EXPENSE, 7_000, DetectionStatus.FAILED))
        repo.saveTransaction(tx("d", TransactionType.INCOME, 9_000, DetectionStatus.SUSPECTED_DUPLICATE))
        repo.saveTransaction(tx("ok", TransactionType.INCOME, 1_000, DetectionStatus.CONFIRMED))

        assertEquals(1_000L, repo.dashboardSnapshotFlow.first().accountBalances[cash])
        assertEquals(1_000, repo.getPeriodReportFlow(june10, june10).first().totalIncomePaise)
    }

    @Test
    fun archivedAccountLeftOutOfActiveListAndSnapshot() = runBlocking {
        val repo = MoneyRepository(openDatabase())
        // The archived account stays in the full list with its flag set, but leaves the active
        // list and the balance map.
        repo.archiveAccount(bank)
        assertFalse(repo.activeAccountsFlow.first().any { it.id == bank })
        assertTrue(repo.allAccountsFlow.first().single { it.id == bank }.isArchived)
        assertNull(repo.dashboardSnapshotFlow.first().accountBalances[bank])
    }

    @Test
    fun invalidEntriesAreRefused() = runBlocking {
        val repo = MoneyRepository(openDatabase())
        // assertThrows takes a plain lambda, so each suspend call is wrapped in its own
        // runBlocking. Zero amounts and same-account transfers throw IllegalArgumentException, an
        // unknown account throws IllegalStateException, and none of the three writes a row.
        assertThrows(IllegalArgumentException::class.java) {
            runBlocking { repo.saveTransaction(tx("z", TransactionType.INCOME, 0, DetectionStatus.MANUAL)) }
        }
        assertThrows(IllegalArgumentException::class.java) {
            runBlocking { repo.transferMoney(100, cash, cash, notes = null) }
        }
        assertThrows(IllegalStateException::class.java) {
            runBlocking { repo.addExpense(100, "c", "C", "missing", PaymentChannel.CASH, null, null, null) }
        }
        assertTrue(repo.allTransactionsFlow.first().isEmpty())
    }

    @Test
    fun pendingDuplicatesClearedOnlyInsideWindowAndSparingTheKeptRow() = runBlocking {
        val repo = MoneyRepository(openDatabase())
        val pending = DetectionStatus.PENDING_CLASSIFICATION
        // Cleanup for a 500-paise pending expense at june10 that keeps kept: near, one minute
        // later, is deleted. Far, a day later, is spared, and so are other with its amount of 501
        // and done as a confirmed row.
        repo.saveTransaction(tx("kept", TransactionType.EXPENSE, 500, pending))
        repo.saveTransaction(tx("near", TransactionType.EXPENSE, 500, pending, june10 + 60_000))
        repo.saveTransaction(tx("far", TransactionType.EXPENSE, 500, pending, june10 + day))
        repo.saveTransaction(tx("other", TransactionType.EXPENSE, 501, pending))
        repo.saveTransaction(tx("done", TransactionType.EXPENSE, 500, DetectionStatus.CONFIRMED))
        repo.deletePendingDuplicates(500, june10, TransactionType.EXPENSE, null, "kept")

        assertEquals(setOf("kept", "far", "other", "done"), repo.allTransactionsFlow.first().map { it.id }.toSet())
    }

    @Test
    fun deletingLoanRemovesItsLedgerRowsOnly() = runBlocking {
        val repo = MoneyRepository(openDatabase())
        // A lent loan of 10,000 with a ledger row tied to it by loanId; repaying the full
        // principal settles it.
        val loan = LoanRecordEntity(id = "L1", personName = "Asha", type = LoanType.LENT, principalPaise = 10_000)
        repo.saveLoan(loan)
        repo.saveTransaction(tx("lent", TransactionType.EXPENSE, 10_000, DetectionStatus.MANUAL).copy(loanId = "L1"))
        repo.saveTransaction(tx("food", TransactionType.EXPENSE, 300, DetectionStatus.MANUAL))
        repo.recordLoanRepayment("L1", 10_000)
        assertEquals(LoanStatus.SETTLED, repo.allLoansFlow.first().single().status)

        // After deletion only the unrelated food row is left, so every ledger row belonging to the
        // loan is gone, including any that the repayment wrote.
        repo.deleteLoan(loan)
        assertEquals(listOf("food"), repo.allTransactionsFlow.first().map { it.id })
    }
}
