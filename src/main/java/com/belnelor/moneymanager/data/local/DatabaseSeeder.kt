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
            type = AccountType.CASH,
            openingBalance = 0L,
            notes = "Primary physical cash in hand"
        )

        // This is the second fixed-id account. Unlike the cash account it sets bankName; like it,
        // it opens with a zero balance.
        val defaultBankAccount = AccountEntity(
            id = "default_bank_acc",
            name = "Bank Account / UPI",
            type = AccountType.BANK,
            openingBalance = 0L,
            notes = "Main bank account for UPI and online transfers",
            bankName = "Primary Bank"
        )

        // This is the only seeded account that fills the credit-card fields: limit,
        // billingCycleDay, paymentDueDay and lastFour. The cash and bank accounts leave them
        // unset.
        val defaultCreditCard = AccountEntity(
            id = "default_cc_acc",
            name = "Credit Card",
            type = AccountType.CREDIT_CARD,
            openingBalance = 0L,
            creditLimitPaise = 5000000L, // e.g. ₹50,000 limit
            billingCycleDay = 15,
            paymentDueDay = 5,
            notes = "Primary credit card",
            bankName = "Primary Bank",
            lastFour = "1234"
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
                iconName = "restaurant",
                colorHex = "#4CAF50",
                isSystem = true
            ),
            CategoryEntity(
                id = UUID.randomUUID().toString(),
                name = "Travel and Fuel",
                type = CategoryType.EXPENSE,
                iconName = "local_gas_station",
                colorHex = "#2196F3",
                isSystem = true
            ),
            CategoryEntity(
                id = UUID.randomUUID().toString(),
                name = "Shopping",
                type = CategoryType.EXPENSE,
                iconName = "shopping_bag",
                colorHex = "#9C27B0",
                isSystem = true
            ),
            CategoryEntity(
                id = UUID.randomUUID().toString(),
                name = "Rent",
                type = CategoryType.EXPENSE,
                iconName = "home",
                colorHex = "#E91E63",
                isSystem = true
            ),
            CategoryEntity(
                id = UUID.randomUUID().toString(),
                name = "Electricity and Bills",
                type = CategoryType.EXPENSE,
                iconName = "bolt",
                colorHex = "#FF9800",
                isSystem = true
            ),
            CategoryEntity(
                id = UUID.randomUUID().toString(),
                name = "Healthcare",
                type = CategoryType.EXPENSE,
                iconName = "medical_services",
                colorHex = "#F44336",
                isSystem = true
            ),
            CategoryEntity(
                id = UUID.randomUUID().toString(),
                name = "Education",
                type = CategoryType.EXPENSE,
                iconName = "school",
                colorHex = "#00BCD4",
                isSystem = true
            ),
            CategoryEntity(
                id = UUID.randomUUID().toString(),
                name = "Entertainment",
                type = CategoryType.EXPENSE,
                iconName = "movie",
                colorHex = "#673AB7",
                isSystem = true
            ),
            CategoryEntity(
                id = UUID.randomUUID().toString(),
                name = "Business Expenses",
                type = CategoryType.EXPENSE,
                iconName = "business_center",
                colorHex = "#3F51B5",
                isSystem = true
            ),
            CategoryEntity(
                id = UUID.randomUUID().toString(),
                name = "Marketing",
                type = CategoryType.EXPENSE,
                iconName = "campaign",
                colorHex = "#009688",
                isSystem = true
            ),
            CategoryEntity(
                id = UUID.randomUUID().toString(),
                name = "Software and Subscriptions",
                type = CategoryType.EXPENSE,
                iconName = "devices",
                colorHex = "#607D8B",
                isSystem = true
            ),
            CategoryEntity(
                id = UUID.randomUUID().toString(),
                name = "Interest and Fees",
                type = CategoryType.EXPENSE,
                iconName = "receipt_long",
                colorHex = "#795548",
                isSystem = true
            ),
            CategoryEntity(
                id = "cat_karj_diya",
                name = "Karj Diya (उधार दिया)",
                type = CategoryType.EXPENSE,
                iconName = "payments",
                colorHex = "#E91E63",
                isSystem = true
            ),
            CategoryEntity(
                id = UUID.randomUUID().toString(),
                name = "Other Expenses",
                type = CategoryType.EXPENSE,
                iconName = "category",
                colorHex = "#9E9E9E",
                isSystem = true
            )
        )
        // Fourteen categories go in as one batch, all EXPENSE and all flagged isSystem. Only
        // cat_karj_diya has a fixed id, and it is the same id ensureSystemCategoriesAndSources
        // looks for.
        categoryDao.insertAll(expenseCategories)

        // 3. Insert income sources
        val incomeSources = listOf(
            IncomeSourceEntity(
                id = UUID.randomUUID().toString(),
                name = "Salary",
                iconName = "work"
            ),
            IncomeSourceEntity(
                id = UUID.randomUUID().toString(),
                name = "Business Income",
                iconName = "store"
            ),
            IncomeSourceEntity(
                id = UUID.randomUUID().toString(),
                name = "Client Payment",
                iconName = "handshake"
            ),
            IncomeSourceEntity(
                id = UUID.randomUUID().toString(),
                name = "Freelance Income",
                iconName = "laptop"
            ),
            IncomeSourceEntity(
                id = UUID.randomUUID().toString(),
                name = "Commission",
                iconName = "percent"
            ),
            IncomeSourceEntity(
                id = UUID.randomUUID().toString(),
                name = "Interest Received",
                iconName = "savings"
            ),
            IncomeSourceEntity(
                id = UUID.randomUUID().toString(),
                name = "Rental Income",
                iconName = "apartment"
            ),
            IncomeSourceEntity(
                id = UUID.randomUUID().toString(),
                name = "Gifts Received",
                iconName = "card_giftcard"
            ),
            IncomeSourceEntity(
                id = "source_karj_liya",
                name = "Karj Liya (उधार लिया)",
                iconName = "handshake"
            ),
            IncomeSourceEntity(
                id = UUID.randomUUID().toString(),
                name = "Other Income",
                iconName = "attach_money"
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
                    iconName = "payments",
                    colorHex = "#E91E63",
                    isSystem = true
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
                    iconName = "handshake"
                )
            )
        }
    }
}
