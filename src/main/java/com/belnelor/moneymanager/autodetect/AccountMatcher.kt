/*
 * Picks the stored account that a detected transaction most likely belongs to. It tries
 * progressively looser strategies: matching card digits, then a canonical bank keyword taken from
 * the provider and raw text, then provider words, then fallbacks by account type. There are two
 * entry points, one over entity lists and one over domain accounts, and both use the shared
 * keyword table. The entity version also filters candidates by type preference and digit
 * compatibility, and it can decline to guess. Every step uses firstOrNull or first, so the order
 * of the input list decides between equal candidates.
 */
package com.belnelor.moneymanager.autodetect

import com.belnelor.moneymanager.data.local.entity.AccountEntity
import com.belnelor.moneymanager.domain.Account
import com.belnelor.moneymanager.domain.model.AccountType

object AccountMatcher {

    /**
     * Finds the best matching account among the given entity list
     * using the parsed strategies.
     */
    fun findBestAccount(
        activeAccounts: List<AccountEntity>,
        lastFourDigits: String?,
        bankOrProvider: String?,
        rawText: String? = null,
        isCreditCard: Boolean = false,
        allowGenericFallback: Boolean = false
    ): AccountEntity? {
        // Nothing can be chosen, so every strategy is skipped.
        if (activeAccounts.isEmpty()) return null

        // Phrases in the raw text can force card mode even when the caller passed false. For
        // example, "card ending 1234" makes the later preference checks accept only CREDIT_CARD
        // accounts.
        val actualIsCreditCard = isCreditCard ||
                rawText?.contains("credit card", ignoreCase = true) == true ||
                rawText?.contains("card ending", ignoreCase = true) == true

        // Blank or whitespace-only digits become null, so strategy 1 is skipped and
        // isDigitsCompatible applies no digit constraint.
        val incomingDigits = lastFourDigits?.trim()?.takeIf { it.isNotEmpty() }

        // Strategy 1: Strict match on incoming lastFourDigits (Prefer CARD for CC transactions)
        if (incomingDigits != null) {
            // The name check is a plain substring test, so an account named "Card 1234" matches
            // even when its lastFourDigits field is empty.
            val cardMatch = activeAccounts.firstOrNull { acc ->
                val digitsMatch = acc.lastFourDigits.equals(incomingDigits, ignoreCase = true) ||
                    acc.name.contains(incomingDigits)
                digitsMatch && matchesTypePreference(actualIsCreditCard, acc)
            }
            if (cardMatch != null) return cardMatch

            // This second pass drops the type preference but still excludes CASH. A savings
            // account with matching digits is therefore returned for a card transaction when no
            // card account matched.
            val anyDigitsMatch = activeAccounts.firstOrNull { acc ->
                (acc.lastFourDigits.equals(incomingDigits, ignoreCase = true) || acc.name.contains(incomingDigits)) &&
                    acc.accountType != AccountType.CASH
            }
            if (anyDigitsMatch != null) return anyDigitsMatch
        }

        // Strategy 2: Bank keyword matching
        val bankCode = extractBankKeyword(bankOrProvider, rawText)
        // A null code means no known bank appears in either the provider or the raw text.
        if (bankCode != null) {
            // Find account whose name or provider contains this bank keyword
            val bankMatches = activeAccounts.filter { acc ->
                val nameLower = acc.name.lowercase()
                val provLower = acc.bankOrProvider?.lowercase() ?: ""
                
                // The keyword is a short code, so aliases are needed. "baroda" in the text yields
                // "bob", which an account named "Bank of Baroda" does not contain.
                val matchesName = nameLower.contains(bankCode) || 
                                  provLower.contains(bankCode) ||
                                  // Contextual aliases
                                  (bankCode == "bob" && (nameLower.contains("baroda") || provLower.contains("baroda"))) ||
                                  (bankCode == "sbi" && (nameLower.contains("state bank") || provLower.contains("state bank") || nameLower.contains("sbi")))
                                  
                // isDigitsCompatible drops accounts whose stored digits differ from the incoming
                // ones, while still allowing accounts with no digits stored.
                matchesName && matchesTypePreference(actualIsCreditCard, acc) && isDigitsCompatible(incomingDigits, acc)
            }
            
            // If incoming digits had equalled any account's stored digits, strategy 1 would
            // already have returned it. The preference for blank digits therefore favours a
            // generic account of that bank.
            if (bankMatches.isNotEmpty()) {
                // Prefer one that has no digits set
                return bankMatches.firstOrNull { it.lastFourDigits.isNullOrBlank() } ?: bankMatches.first()
            }
        }

        // Strategy 3: Provider name word search, skipping generic words
        if (!bankOrProvider.isNullOrBlank()) {
            val searchStr = bankOrProvider.lowercase()
            // Splits on whitespace, underscores and hyphens, then drops words under three
            // characters and generic words. For example, "HDFC_Bank-Ltd" leaves only "hdfc".
            val words = searchStr.split(Regex("[\\s_\\-]+")).filter { it.length >= 3 && it !in listOf("bank", "ltd", "account", "the", "and", "upi", "credit", "card", "financial") }
            // Words are tried in provider order, and the first word that matches any account wins.
            for (w in words) {
                val match = activeAccounts.firstOrNull { acc ->
                    (acc.name.lowercase().contains(w) || acc.bankOrProvider?.lowercase()?.contains(w) == true) &&
                        matchesTypePreference(actualIsCreditCard, acc) &&
                        isDigitsCompatible(incomingDigits, acc)
                }
                if (match != null) return match
            }
        }

        // Strategy 4: Strict fallback - Abort if a provider was named but nothing matched it
        if (!allowGenericFallback && !bankOrProvider.isNullOrBlank()) {
            // A named provider that matched nothing yields null instead of an unrelated account,
            // unless the caller passed allowGenericFallback.
            return null
        }

        // Strategy 5: Fallbacks based on account type precedence
        if (actualIsCreditCard) {
            // In card mode, any credit card with compatible digits is taken before bank-type
            // accounts.
            val cardCandidate = activeAccounts.firstOrNull { it.accountType == AccountType.CREDIT_CARD && isDigitsCompatible(incomingDigits, it) }
            if (cardCandidate != null) return cardCandidate
        }

        // The order of precedence is BANK, then SAVINGS, both digit-checked, then UPI_CHANNEL,
        // then any account that is neither cash nor card. The last two ignore digits.
        val bankOrSavings = activeAccounts.firstOrNull { it.accountType == AccountType.BANK && isDigitsCompatible(incomingDigits, it) }
            ?: activeAccounts.firstOrNull { it.accountType == AccountType.SAVINGS && isDigitsCompatible(incomingDigits, it) }
            ?: activeAccounts.firstOrNull { it.accountType == AccountType.UPI_CHANNEL }
            ?: activeAccounts.firstOrNull { it.accountType != AccountType.CASH && it.accountType != AccountType.CREDIT_CARD }

        // As a last resort, the first account is returned whatever its type, so the result is
        // non-null whenever the list is non-empty.
        return bankOrSavings ?: activeAccounts.firstOrNull()
    }

    /**
     * Card mode accepts only CREDIT_CARD. Otherwise both cards and cash are rejected, which keeps
     * non-card transactions off card and cash accounts.
     */
    private fun matchesTypePreference(isCreditCard: Boolean, acc: AccountEntity): Boolean {
        return if (isCreditCard) acc.accountType == AccountType.CREDIT_CARD
        else acc.accountType != AccountType.CREDIT_CARD && acc.accountType != AccountType.CASH
    }

    /**
     * Null incoming digits accept every account. An account with blank stored digits accepts any
     * digits. Otherwise the trimmed stored value must equal the incoming one, so " 1234" is
     * accepted for "1234" and "5678" is rejected.
     */
    private fun isDigitsCompatible(incomingDigits: String?, acc: AccountEntity): Boolean {
        if (incomingDigits == null) return true
        val accDigits = acc.lastFourDigits?.trim()
        return accDigits.isNullOrBlank() || accDigits.equals(incomingDigits, ignoreCase = true)
    }

    /**
     * Domain-model counterpart of [findBestAccount].
     */
    fun findBestDomainAccount(
        activeAccounts: List<Account>,
        lastFourDigits: String? = null,
        bankOrProvider: String? = null,
        rawText: String? = null,
        isCreditCard: Boolean = false
    ): Account? {
        if (activeAccounts.isEmpty()) return null

        val actualIsCreditCard = isCreditCard ||
                rawText?.contains("credit card", ignoreCase = true) == true ||
                rawText?.contains("card ending", ignoreCase = true) == true

        // The digits are not trimmed here, and the comparison below is exact and case-sensitive.
        if (!lastFourDigits.isNullOrBlank()) {
            val cardMatch = activeAccounts.firstOrNull { acc ->
                (acc.lastFourDigits == lastFourDigits || acc.name.contains(lastFourDigits)) &&
                    (if (actualIsCreditCard) acc.accountType == AccountType.CREDIT_CARD else true)
            }
            if (cardMatch != null) return cardMatch

            // Unlike the entity version, this fallback does not exclude CASH accounts.
            val anyDigitsMatch = activeAccounts.firstOrNull {
                it.lastFourDigits == lastFourDigits || it.name.contains(lastFourDigits)
            }
            if (anyDigitsMatch != null) return anyDigitsMatch
        }

        val bankCode = extractBankKeyword(bankOrProvider, rawText)
        if (bankCode != null) {
            // Bank matches are collected without any digit or type filter, and type preference is
            // applied afterwards.
            val bankMatches = activeAccounts.filter { acc ->
                val nameLower = acc.name.lowercase()
                val provLower = acc.bankOrProvider?.lowercase() ?: ""
                nameLower.contains(bankCode) || 
                provLower.contains(bankCode) ||
                (bankCode == "bob" && (nameLower.contains("baroda") || provLower.contains("baroda"))) ||
                (bankCode == "sbi" && (nameLower.contains("state") || provLower.contains("state")))
            }
            if (bankMatches.isNotEmpty()) {
                if (actualIsCreditCard) {
                    val cardMatch = bankMatches.firstOrNull { it.accountType == AccountType.CREDIT_CARD }
                    if (cardMatch != null) return cardMatch
                } else {
                    val nonCardMatch = bankMatches.firstOrNull { it.accountType != AccountType.CREDIT_CARD && it.accountType != AccountType.CASH }
                    if (nonCardMatch != null) return nonCardMatch
                }
                // When no match fits the type preference, the first bank match is still returned
                // whatever its type.
                return bankMatches.first()
            }
        }

        if (actualIsCreditCard) {
            val cardCandidate = activeAccounts.firstOrNull { it.accountType == AccountType.CREDIT_CARD }
            if (cardCandidate != null) return cardCandidate
        }

        // This chain has no digit checks, and its final step excludes only CASH, so card accounts
        // can be chosen here.
        val nonCash = activeAccounts.firstOrNull { it.accountType == AccountType.BANK }
            ?: activeAccounts.firstOrNull { it.accountType == AccountType.SAVINGS }
            ?: activeAccounts.firstOrNull { it.accountType == AccountType.UPI_CHANNEL }
            ?: activeAccounts.firstOrNull { it.accountType != AccountType.CASH }

        return nonCash ?: activeAccounts.firstOrNull()
    }

    private fun extractBankKeyword(bankOrProvider: String?, rawText: String?): String? {
        // Joins the provider and the raw text with a space and lowercases them. A trailing "citi"
        // in the provider is therefore followed by that space and satisfies the "citi " check.
        val text = (bankOrProvider ?: "").plus(" ").plus(rawText ?: "").lowercase()
        // The first matching branch wins, so order matters. "state bank of india" returns "sbi"
        // before the "bank of india" branch is reached. The checks are plain substrings, so a
        // keyword inside a longer word also selects its branch.
        return when {
            text.contains("hdfc") -> "hdfc"
            text.contains("baroda") || text.contains("bob") -> "bob"
            text.contains("sbi") || text.contains("state bank") -> "sbi"
            text.contains("icici") -> "icici"
            text.contains("axis") -> "axis"
            text.contains("pnb") || text.contains("punjab national") -> "pnb"
            text.contains("kotak") -> "kotak"
            text.contains("canara") || text.contains("cnrb") -> "canara"
            text.contains("union") || text.contains("ubin") -> "union"
            text.contains("indus") -> "indus"
            text.contains("idfc") -> "idfc"
            text.contains("yes bank") || text.contains("yesbnk") -> "yes"
            text.contains("federal") -> "federal"
            // The returned code is later searched for in lowercased account names, so this branch
            // only matches accounts whose name or provider contains "au small".
            text.contains("au small") || text.contains("aubank") || text.contains("aubltd") -> "au small"
            text.contains("rbl") -> "rbl"
            text.contains("bank of india") || text.contains("bkid") -> "bank of india"
            text.contains("central bank") || text.contains("cbin") -> "central bank"
            text.contains("indian bank") || text.contains("idib") -> "indian bank"
            text.contains("uco") -> "uco"
            text.contains("indian overseas") -> "iob"
            text.contains("maharashtra") || text.contains("mahabk") -> "maharashtra"
            text.contains("punjab & sind") || text.contains("psb") -> "psb"
            text.contains("saraswat") -> "saraswat"
            text.contains("cosmos") -> "cosmos"
            
            // International banks and cards
            text.contains("standard chartered") || text.contains("scb") -> "standard chartered"
            text.contains("citibank") || text.contains("citi ") -> "citi"
            text.contains("onecard") || text.contains("one card") -> "onecard"
            text.contains("chase") -> "chase"
            text.contains("bofa") || text.contains("bank of america") -> "bofa"
            text.contains("wells") -> "wells"
            text.contains("barclays") -> "barclay"
            text.contains("hsbc") -> "hsbc"

            // Card issuers and payment wallets
            text.contains("amex") || text.contains("american express") -> "amex"
            text.contains("paytm") -> "paytm"
            text.contains("phonepe") -> "phonepe"
            text.contains("gpay") || text.contains("google pay") -> "google pay"
            text.contains("amazon pay") -> "amazon pay"
            // Any text matching none of the branches yields null, and both callers then skip
            // keyword matching.
            text.contains("airtel") -> "airtel"

            else -> null
        }
    }
}
