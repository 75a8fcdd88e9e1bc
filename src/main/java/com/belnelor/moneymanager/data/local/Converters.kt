/*
 * Lets Room store the app's enum fields as text columns: each from function writes the constant's
 * name and each to function reads it back with valueOf. Null passes through both directions
 * unchanged. Because the stored text is the constant name, renaming or removing a constant makes
 * valueOf throw IllegalArgumentException when an older row with that name is read.
 */
package com.belnelor.moneymanager.data.local

import androidx.room.TypeConverter

import com.belnelor.moneymanager.data.local.entity.InvoiceStatus
import com.belnelor.moneymanager.data.local.entity.LoanStatus
import com.belnelor.moneymanager.data.local.entity.LoanType
import com.belnelor.moneymanager.domain.model.AccountType
import com.belnelor.moneymanager.domain.model.CategoryType
import com.belnelor.moneymanager.domain.model.DetectionStatus
import com.belnelor.moneymanager.domain.model.PaymentChannel
import com.belnelor.moneymanager.domain.model.RecurringFrequency
import com.belnelor.moneymanager.domain.model.TransactionType

/**
 * Room picks a converter by matching parameter and return types, so each enum type used in an
 * entity needs its own pair of functions here.
 */
class Converters {
    @TypeConverter
    fun fromAccountType(value: AccountType?): String? {
        // Storing names rather than ordinals keeps existing rows readable when constants are
        // reordered or new ones are appended.
        return value?.name
    }

    @TypeConverter
    fun toAccountType(value: String?): AccountType? {
        // valueOf matches case-sensitively, so a stored value that differs from a constant name
        // only in case also throws.
        return value?.let { AccountType.valueOf(it) }
    }

    @TypeConverter
    fun fromTransactionType(value: TransactionType?): String? {
        return value?.name
    }

    @TypeConverter
    fun toTransactionType(value: String?): TransactionType? {
        return value?.let { TransactionType.valueOf(it) }
    }

    @TypeConverter
    fun fromPaymentChannel(value: PaymentChannel?): String? {
        return value?.name
    }

    @TypeConverter
    fun toPaymentChannel(value: String?): PaymentChannel? {
        return value?.let { PaymentChannel.valueOf(it) }
    }

    @TypeConverter
    fun fromDetectionStatus(value: DetectionStatus?): String? {
        return value?.name
    }

    @TypeConverter
    fun toDetectionStatus(value: String?): DetectionStatus? {
        return value?.let { DetectionStatus.valueOf(it) }
    }

    @TypeConverter
    fun fromCategoryType(value: CategoryType?): String? {
        return value?.name
    }

    @TypeConverter
    fun toCategoryType(value: String?): CategoryType? {
        return value?.let { CategoryType.valueOf(it) }
    }

    @TypeConverter
    fun fromRecurringFrequency(value: RecurringFrequency?): String? {
        return value?.name
    }

    @TypeConverter
    fun toRecurringFrequency(value: String?): RecurringFrequency? {
        return value?.let { RecurringFrequency.valueOf(it) }
    }

    @TypeConverter
    fun fromLoanType(value: LoanType?): String? {
        return value?.name
    }

    @TypeConverter
    fun toLoanType(value: String?): LoanType? {
        return value?.let { LoanType.valueOf(it) }
    }

    @TypeConverter
    fun fromLoanStatus(value: LoanStatus?): String? {
        return value?.name
    }

    @TypeConverter
    fun toLoanStatus(value: String?): LoanStatus? {
        return value?.let { LoanStatus.valueOf(it) }
    }

    @TypeConverter
    fun fromInvoiceStatus(value: InvoiceStatus?): String? {
        return value?.name
    }

    @TypeConverter
    fun toInvoiceStatus(value: String?): InvoiceStatus? {
        // InvoiceStatus, LoanStatus and LoanType come from the entity package while the others
        // come from the domain model; the name-based rule and its failure on unknown text are the
        // same for all of them.
        return value?.let { InvoiceStatus.valueOf(it) }
    }
}
