/*
 * Defines the app's Room database over nine entity tables, hands out one DAO per table, and builds
 * and caches the database through getDatabase. Enum columns go through Converters. When Room first
 * creates the file, a callback seeds accounts, categories and income sources; on every open it
 * launches a second pass over categories and income sources. Both passes run as coroutines on the
 * scope given to getDatabase, so they finish after the call that triggered them has returned.
 */
package com.belnelor.moneymanager.data.local

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.sqlite.db.SupportSQLiteDatabase

import com.belnelor.moneymanager.data.local.dao.AccountDao
import com.belnelor.moneymanager.data.local.dao.BudgetDao
import com.belnelor.moneymanager.data.local.dao.CategoryDao
import com.belnelor.moneymanager.data.local.dao.IncomeSourceDao
import com.belnelor.moneymanager.data.local.dao.InvoiceDao
import com.belnelor.moneymanager.data.local.dao.LoanDao
import com.belnelor.moneymanager.data.local.dao.MerchantRuleDao
import com.belnelor.moneymanager.data.local.dao.RecurringTransactionDao
import com.belnelor.moneymanager.data.local.dao.TransactionDao
import com.belnelor.moneymanager.data.local.entity.AccountEntity
import com.belnelor.moneymanager.data.local.entity.BudgetEntity
import com.belnelor.moneymanager.data.local.entity.CategoryEntity
import com.belnelor.moneymanager.data.local.entity.IncomeSourceEntity
import com.belnelor.moneymanager.data.local.entity.InvoiceEntity
import com.belnelor.moneymanager.data.local.entity.LoanRecordEntity
import com.belnelor.moneymanager.data.local.entity.MerchantRuleEntity
import com.belnelor.moneymanager.data.local.entity.RecurringTransactionEntity
import com.belnelor.moneymanager.data.local.entity.TransactionEntity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Schema export is off and version 4 is paired with destructive fallback below, so raising the
 * version without a Migration drops every table and all user data, after which onCreate seeds
 * again.
 */
@Database(
    entities = [
        AccountEntity::class,
        TransactionEntity::class,
        CategoryEntity::class,
        MerchantRuleEntity::class,
        IncomeSourceEntity::class,
        RecurringTransactionEntity::class,
        BudgetEntity::class,
        LoanRecordEntity::class,
        InvoiceEntity::class
    ],
    version = 4,
    exportSchema = false
)
@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun accountDao(): AccountDao
    abstract fun transactionDao(): TransactionDao
    abstract fun categoryDao(): CategoryDao
    abstract fun merchantRuleDao(): MerchantRuleDao
    abstract fun incomeSourceDao(): IncomeSourceDao
    abstract fun recurringTransactionDao(): RecurringTransactionDao
    abstract fun budgetDao(): BudgetDao
    abstract fun loanDao(): LoanDao
    abstract fun invoiceDao(): InvoiceDao

    companion object {
        /**
         * Volatile so a value written inside the lock is visible to threads that read it on the
         * unlocked fast path.
         */
        @Volatile
        private var INSTANCE: AppDatabase? = null

        /**
         * The default scope is a fresh IO scope on every call, but only the callback of the build
         * that actually runs keeps it; once INSTANCE is set, later scope arguments are ignored.
         */
        fun getDatabase(
            context: Context,
            scope: CoroutineScope = CoroutineScope(Dispatchers.IO)
        ): AppDatabase {
            // Callers that find a cached instance return at once; callers that find it null take
            // the lock and look again, so only the first of them builds.
            return INSTANCE ?: synchronized(this) {
                INSTANCE?.let { return it }
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "money_manager_belnelor.db"
                )
                .addCallback(DatabaseCallback(scope))
                .fallbackToDestructiveMigration()
                .build()
                INSTANCE = instance
                instance
            }
        }

        private class DatabaseCallback(
            private val scope: CoroutineScope
        ) : RoomDatabase.Callback() {
            override fun onCreate(db: SupportSQLiteDatabase) {
                super.onCreate(db)
                // Room opens the file lazily, normally on first DAO use after INSTANCE is
                // assigned; if INSTANCE were still null here, seeding would be skipped for this
                // creation.
                INSTANCE?.let { database ->
                    scope.launch {
                        DatabaseSeeder.seedInitialData(
                            database.accountDao(),
                            database.categoryDao(),
                            database.incomeSourceDao()
                        )
                    }
                }
            }

            override fun onOpen(db: SupportSQLiteDatabase) {
                super.onOpen(db)
                INSTANCE?.let { database ->
                    scope.launch {
                        // Runs on every open, including the first one right after onCreate, so it
                        // can overlap with seedInitialData: both are launched on the same scope
                        // with no ordering between them.
                        DatabaseSeeder.ensureSystemCategoriesAndSources(
                            database.categoryDao(),
                            database.incomeSourceDao()
                        )
                    }
                }
            }
        }
    }
}
