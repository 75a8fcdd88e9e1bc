/*
 * Populates a fresh local database with starter data, and can later add back two fixed-id entries.
 * seedInitialData builds each group in full and then writes it through its DAO: first three
 * default accounts, then expense categories, then income sources. ensureSystemCategoriesAndSources
 * reads the current categories and income sources. It inserts the lending category or the
 * borrowing source only when no row matches it by id or by name. Both functions suspend and take
 * the DAOs as arguments, so the object keeps no state of its own.
 */
package com.belnelor.moneymanager.data.local

import com.belnelor.moneymanager.data.local.dao.AccountDao
import com.belnelor.moneymanager.data.local.dao.CategoryDao
import com.belnelor.moneymanager.data.local.dao.IncomeSourceDao
import com.belnelor.moneymanager.data.local.entity.AccountEntity
import com.belnelor.moneymanager.data.local.entity.CategoryEntity
import com.belnelor.moneymanager.data.local.entity.IncomeSourceEntity
import com.belnelor.moneymanager.domain.model.AccountType
import com.belnelor.moneymanager.domain.model.CategoryType
import java.util.UUID

/**
 * Holds no state. Callers pass in the DAOs, so the routines work against whichever database those
 * DAOs belong to.
 */
object DatabaseSeeder {
    /**
     * Writes the full starter set in three stages. Most rows get random UUID ids, so each call
     * produces new ids for them. Only the three accounts and the two Karj entries keep fixed ids
     * that can be looked up directly. Nothing here checks for existing rows before inserting.
     */
    suspend fun seedInitialData(
        accountDao: AccountDao,
        categoryDao: CategoryDao,
        incomeSourceDao: IncomeSourceDao
    ) {
        // 1. Insert default accounts
        val defaultCashAccount = AccountEntity(
            id = "default_cash_acc",
            name = "Cash (नकद)",
            accountType = AccountType.CASH,
            openingBalancePaise = 0L,
            description = "Primary physical cash in hand"
        )

        // This is the second fixed-id account. Unlike the cash account it sets bankOrProvider; like it,
        // it opens with a zero balance.
        val defaultBankAccount = AccountEntity(
            id = "default_bank_acc",
            name = "Bank Account / UPI",
            accountType = AccountType.BANK,
            openingBalancePaise = 0L,
            description = "Main bank account for UPI and online transfers",
            bankOrProvider = "Primary Bank"
        )

        // This is the only seeded account that fills the credit-card fields: limit,
        // billingDayOfMonth, dueDayOfMonth and lastFourDigits. The cash and bank accounts leave them
        // unset.
        val defaultCreditCard = AccountEntity(
            id = "default_cc_acc",
            name = "Credit Card",
            accountType = AccountType.CREDIT_CARD,
            openingBalancePaise = 0L,
            creditLimitPaise = 5000000L, // e.g. ₹50,000 limit
            billingDayOfMonth = 15,
            dueDayOfMonth = 5,
            description = "Primary credit card",
            bankOrProvider = "Primary Bank",
            lastFourDigits = "1234"
        )

        // Accounts are inserted one at a time, before any category. Once this step finishes,
        // default_cash_acc, default_bank_acc and default_cc_acc all exist.
        accountDao.insertAccount(defaultCashAccount)
        accountDao.insertAccount(defaultBankAccount)
        accountDao.insertAccount(defaultCreditCard)

        // 2. Insert expense categories
        val expenseCategories = listOf(
            CategoryEntity(
                id = UUID.randomUUID().toString(),
                name = "Food and Groceries",
                type = CategoryType.EXPENSE,
                icon = "restaurant",
                colorHex = "#4CAF50",
                isDefault = true
            ),
            CategoryEntity(
                id = UUID.randomUUID().toString(),
                name = "Travel and Fuel",
                type = CategoryType.EXPENSE,
                icon = "local_gas_station",
                colorHex = "#2196F3",
                isDefault = true
            ),
            CategoryEntity(
                id = UUID.randomUUID().toString(),
                name = "Shopping",
                type = CategoryType.EXPENSE,
                icon = "shopping_bag",
                colorHex = "#9C27B0",
                isDefault = true
            ),
            CategoryEntity(
                id = UUID.randomUUID().toString(),
                name = "Rent",
                type = CategoryType.EXPENSE,
                icon = "home",
                colorHex = "#E91E63",
                isDefault = true
            ),
            CategoryEntity(
                id = UUID.randomUUID().toString(),
                name = "Electricity and Bills",
                type = CategoryType.EXPENSE,
                icon = "bolt",
                colorHex = "#FF9800",
                isDefault = true
            ),
            CategoryEntity(
                id = UUID.randomUUID().toString(),
                name = "Healthcare",
                type = CategoryType.EXPENSE,
                icon = "medical_services",
                colorHex = "#F44336",
                isDefault = true
            ),
            CategoryEntity(
                id = UUID.randomUUID().toString(),
                name = "Education",
                type = CategoryType.EXPENSE,
                icon = "school",
                colorHex = "#00BCD4",
                isDefault = true
            ),
            CategoryEntity(
                id = UUID.randomUUID().toString(),
                name = "Entertainment",
                type = CategoryType.EXPENSE,
                icon = "movie",
                colorHex = "#673AB7",
                isDefault = true
            ),
            CategoryEntity(
                id = UUID.randomUUID().toString(),
                name = "Business Expenses",
                type = CategoryType.EXPENSE,
                icon = "business_center",
                colorHex = "#3F51B5",
                isDefault = true
            ),
            CategoryEntity(
                id = UUID.randomUUID().toString(),
                name = "Marketing",
                type = CategoryType.EXPENSE,
                icon = "campaign",
                colorHex = "#009688",
                isDefault = true
            ),
            CategoryEntity(
                id = UUID.randomUUID().toString(),
                name = "Software and Subscriptions",
                type = CategoryType.EXPENSE,
                icon = "devices",
                colorHex = "#607D8B",
                isDefault = true
            ),
            CategoryEntity(
                id = UUID.randomUUID().toString(),
                name = "Interest and Fees",
                type = CategoryType.EXPENSE,
                icon = "receipt_long",
                colorHex = "#795548",
                isDefault = true
            ),
            CategoryEntity(
                id = "cat_karj_diya",
                name = "Karj Diya (उधार दिया)",
                type = CategoryType.EXPENSE,
                icon = "payments",
                colorHex = "#E91E63",
                isDefault = true
            ),
            CategoryEntity(
                id = UUID.randomUUID().toString(),
                name = "Other Expenses",
                type = CategoryType.EXPENSE,
                icon = "category",
                colorHex = "#9E9E9E",
                isDefault = true
            )
        )
        // Fourteen categories go in as one batch, all EXPENSE and all flagged isDefault. Only
        // cat_karj_diya has a fixed id, and it is the same id ensureSystemCategoriesAndSources
        // looks for.
        categoryDao.insertAll(expenseCategories)

        // 3. Insert income sources
        val incomeSources = listOf(
            IncomeSourceEntity(
                id = UUID.randomUUID().toString(),
                name = "Salary",
                icon = "work"
            ),
            IncomeSourceEntity(
                id = UUID.randomUUID().toString(),
                name = "Business Income",
                icon = "store"
            ),
            IncomeSourceEntity(
                id = UUID.randomUUID().toString(),
                name = "Client Payment",
                icon = "handshake"
            ),
            IncomeSourceEntity(
                id = UUID.randomUUID().toString(),
                name = "Freelance Income",
                icon = "laptop"
            ),
            IncomeSourceEntity(
                id = UUID.randomUUID().toString(),
                name = "Commission",
                icon = "percent"
            ),
            IncomeSourceEntity(
                id = UUID.randomUUID().toString(),
                name = "Interest Received",
                icon = "savings"
            ),
            IncomeSourceEntity(
                id = UUID.randomUUID().toString(),
                name = "Rental Income",
                icon = "apartment"
            ),
            IncomeSourceEntity(
                id = UUID.randomUUID().toString(),
                name = "Gifts Received",
                icon = "card_giftcard"
            ),
            IncomeSourceEntity(
                id = "source_karj_liya",
                name = "Karj Liya (उधार लिया)",
                icon = "handshake"
            ),
            IncomeSourceEntity(
                id = UUID.randomUUID().toString(),
                name = "Other Income",
                icon = "attach_money"
            )
        )
        // Ten income sources go in as one batch, each setting only id, name and icon.
        // source_karj_liya is the single fixed id and is reused by the backfill below.
        incomeSourceDao.insertAll(incomeSources)
    }

    /**
     * Loads every category and every income source, then inserts each missing Karj entry with the
     * same id and fields seedInitialData uses. Once both entries are present, further calls add
     * nothing.
     */
    suspend fun ensureSystemCategoriesAndSources(
        categoryDao: CategoryDao,
        incomeSourceDao: IncomeSourceDao
    ) {
        // Ensure expense category exists
        val categories = categoryDao.getAllCategories()
        // A row counts as the lending category if its id matches, or if its name contains either
        // the Latin or the Devanagari phrase, ignoring case. For example, a user category named
        // "karj diya old" under a random id also blocks the insert.
        if (categories.none { it.id == "cat_karj_diya" || it.name.contains("Karj Diya", true) || it.name.contains("उधार दिया", true) }) {
            // Runs only when nothing matched by id or name. The inserted row copies the seeded
            // definition field for field.
            categoryDao.insertCategory(
                CategoryEntity(
                    id = "cat_karj_diya",
                    name = "Karj Diya (उधार दिया)",
                    type = CategoryType.EXPENSE,
                    icon = "payments",
                    colorHex = "#E91E63",
                    isDefault = true
                )
            )
        }

        // Ensure income source exists
        val sources = incomeSourceDao.getAllIncomeSources()
        // The borrowing source gets the same three-way, case-insensitive test. It is independent
        // of the category check above, so either entry can be added on its own.
        if (sources.none { it.id == "source_karj_liya" || it.name.contains("Karj Liya", true) || it.name.contains("उधार लिया", true) }) {
            // Inserts the seeded borrowing source unchanged, keeping its fixed id so both paths
            // produce the same row.
            incomeSourceDao.insertIncomeSource(
                IncomeSourceEntity(
                    id = "source_karj_liya",
                    name = "Karj Liya (उधार लिया)",
                    icon = "handshake"
                )
            )
        }
    }
}
