package com.belnelor.moneymanager.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.belnelor.moneymanager.domain.Account
import com.belnelor.moneymanager.domain.model.AccountType

/**
 * Money is held as whole paise in Long columns, so an opening balance of 1,250.50 is stored as
 * 125050. Both timestamps default to System.currentTimeMillis() when the object is built, so a row
 * made through the constructor alone gets its creation time as its update time.
 */
@Entity(tableName = "accounts")
data class AccountEntity(
    @PrimaryKey val id: String,
    val name: String,
    @ColumnInfo(name = "account_type") val accountType: AccountType,
    @ColumnInfo(name = "opening_balance_paise") val openingBalancePaise: Long = 0,
    val description: String? = null,
    @ColumnInfo(name = "bank_or_provider") val bankOrProvider: String? = null,
    @ColumnInfo(name = "last_four_digits") val lastFourDigits: String? = null,
    @ColumnInfo(name = "credit_limit_paise") val creditLimitPaise: Long = 0,
    @ColumnInfo(name = "linked_bank_account_id") val linkedBankAccountId: String? = null,
    @ColumnInfo(name = "billing_day_of_month") val billingDayOfMonth: Int? = null,
    @ColumnInfo(name = "due_day_of_month") val dueDayOfMonth: Int? = null,
    @ColumnInfo(name = "is_archived") val isArchived: Boolean = false,
    @ColumnInfo(name = "created_at") val createdAt: Long = System.currentTimeMillis(),
    @ColumnInfo(name = "updated_at") val updatedAt: Long = System.currentTimeMillis()
) {
    /**
     * Builds the domain Account by copying every column unchanged, so a new column must be added
     * both here and in fromDomain or its value is dropped on one side.
     */
    fun toDomain() = Account(
        id = id,
        name = name,
        accountType = accountType,
        openingBalancePaise = openingBalancePaise,
        description = description,
        bankOrProvider = bankOrProvider,
        lastFourDigits = lastFourDigits,
        creditLimitPaise = creditLimitPaise,
        linkedBankAccountId = linkedBankAccountId,
        billingDayOfMonth = billingDayOfMonth,
        dueDayOfMonth = dueDayOfMonth,
        isArchived = isArchived,
        createdAt = createdAt,
        updatedAt = updatedAt
    )

    companion object {
        // Copies every field from the domain object, including createdAt and updatedAt, so the
        // constructor defaults for those two never apply here and the caller must set updatedAt
        // when a change is saved.
        fun fromDomain(account: Account) = AccountEntity(
            id = account.id,
            name = account.name,
            accountType = account.accountType,
            openingBalancePaise = account.openingBalancePaise,
            description = account.description,
            bankOrProvider = account.bankOrProvider,
            lastFourDigits = account.lastFourDigits,
            creditLimitPaise = account.creditLimitPaise,
            linkedBankAccountId = account.linkedBankAccountId,
            billingDayOfMonth = account.billingDayOfMonth,
            dueDayOfMonth = account.dueDayOfMonth,
            isArchived = account.isArchived,
            createdAt = account.createdAt,
            updatedAt = account.updatedAt
        )
    }
}
