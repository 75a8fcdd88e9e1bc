/*
 * The app's own reader of bank and payment alerts. parseSms reads a bank SMS; parse reads a posted
 * notification (a messaging app's notification is read as the SMS it shows, its title being the
 * sender); resolveBankOrProvider names the bank or app behind a stored transaction. A text counts
 * as a transaction only when it holds a rupee amount and a debit or credit word, and none of the
 * marks of OTP, promotional, pending (due, will be debited, requested) or failed text. A
 * balance-only message has no debit or credit word and is rejected too. Amounts after a balance
 * or limit word are skipped, so "Avl Bal Rs 5,000" never becomes the amount. Bank names are the
 * ones AccountMatcher's keyword table knows.
 */
package com.belnelor.moneymanager.autodetect

import com.belnelor.moneymanager.domain.FinancialEngine
import com.belnelor.moneymanager.domain.model.PaymentChannel
import com.belnelor.moneymanager.domain.model.TransactionType

object NotificationParserEngine {
    private val I = RegexOption.IGNORE_CASE

    // A warning such as "Never share your OTP" in a real alert is dropped before the OTP test.
    private val SHARE_WARNING = Regex("(?:never|don'?t|do not)\\s+share[^.]*", I)
    private val OTP = Regex("\\botp\\b|one[ -]?time password|verification code|security code|\\bpasscode\\b", I)
    private val PROMO = Regex(
        "\\boffers?\\b|pre-?approved|\\beligible\\b|apply now|\\bhurry\\b|limited period|\\bdiscount\\b|" +
            "\\bvouchers?\\b|\\bcoupons?\\b|congratulations|\\bwin\\b|\\bwon\\b|get up ?to|\\bupto\\b|% off|\\blottery\\b|\\bclaim\\b", I
    )
    private val NOT_COMPLETED = Regex(
        "(?:will|to) be (?:debited|credited|deducted)|\\bis due\\b|\\bdue (?:on|date|by)\\b|amount due|\\brequested\\b|" +
            "(?:collect|payment|money) request|\\bfailed\\b|\\bdeclined\\b|unsuccessful|not successful", I
    )
    private val CREDIT_WORDS = Regex(
        "\\bcredited\\b|\\bcredit\\b(?!\\s*(?:card|limit))|\\breceived\\b|\\bdeposited\\b|\\brefund(?:ed)?\\b|\\breversed\\b|" +
            "\\b(?:sent|paid) you\\b|\\bcr\\b|\\badded to\\b", I
    )
    private val DEBIT_WORDS = Regex(
        "\\bdebited\\b|\\bdebit\\b(?!\\s*card)|\\bspent\\b|\\bpaid\\b(?!\\s+you)|\\bsent\\b(?!\\s+you)|\\bwithdrawn\\b|" +
            "\\bwithdrawal\\b|\\bdeducted\\b|\\bpurchase\\b|\\btransferred\\b|\\bdr\\b|\\bpayment of\\b|\\bused (?:at|for)\\b|\\bthank you for using\\b", I
    )
    // An SMS must also speak of an account, card or payment rail, which keeps chat messages out.
    private val BANK_CONTEXT = Regex(
        "\\ba/c\\b|\\bac\\b|\\bacct\\b|\\baccount\\b|\\bcard\\b|\\bupi\\b|\\bvpa\\b|\\bneft\\b|\\bimps\\b|\\brtgs\\b|" +
            "\\bwallet\\b|\\bbank\\b|\\bref\\w*|\\butr\\b|\\btxn\\b", I
    )
    // "Rs 500", "INR 1,23,456.78", "\u20b9350", or a bare number after "debited by" ("debited by 120.0").
    private val AMOUNT = Regex("(?:\\b(?:rs|inr)\\.?|\u20b9|\\b(?:debited|credited) (?:by|with|for))\\s*:?\\s*([0-9]+(?:,[0-9]+)*(?:\\.[0-9]+)?)", I)
    private val BALANCE_WORDS = Regex("\\bbal|limit|\\blmt", I)
    private val MASKED_DIGITS = Regex("(?<![a-z0-9])(?:[x*]+|\\.{2,})(\\d{3,6})\\b", I)
    private val ENDING_DIGITS = Regex("(?:ending(?: with| in)?|a/c(?: no\\.?)?|account(?: no\\.?)?|card(?: no\\.?)?)\\s*[:#-]?\\s*(\\d{4,6})\\b", I)
    private val REFERENCE = Regex(
        "(?:\\butr\\b|\\brrn\\b|\\bref(?:erence)?(?=\\W|no)|\\btxn\\s*(?:id|no)|\\btransaction\\s*(?:id|no)|\\bimps\\b|\\bneft\\b|\\bupi\\b)" +
            "\\s*(?:ref\\s*)?(?:no|num|number|id)?\\.?\\s*[:#/-]?\\s*(?:[a-z][a-z0-9]{1,3}/)?((?=[a-z0-9]*\\d)[a-z0-9]{6,})", I
    )
    private val CREDIT_CARD = Regex("credit card|\\bcc\\b|card.*(?:\\blmt|limit)", I)
    private val VPA = Regex("[a-z0-9.\\-]+@[a-z]{2,}", I)
    private val DEBIT_PAYEE = Regex("\\b(?:to|at)\\s+(?:vpa\\s+|beneficiary\\s+)?", I)
    private val CREDIT_PAYEE = Regex("\\b(?:from|by)\\s+(?:vpa\\s+)?", I)
    // "...on 05-Jan-25; NETFLIX credited." names a debit's payee before "credited".
    private val CREDITED_PAYEE = Regex("[;.]\\s*([a-z0-9][a-z0-9 &'._-]{1,39}?)\\s+credited\\b", I)
    private val SENT_YOU = Regex("(?:has\\s+)?(?:sent|paid)\\s+you\\b", I)
    private val PAYEE_END = Regex(
        "\\s+(?:on|ref\\w*|upi|avl|avail\\w*|dated?|via|using|for|not|from|to|if|thru|txn|info|bal|at)\\b|[.;,:(\\n!?]|\\s-|\\s{2,}", I
    )
    private val NOT_A_PAYEE = Regex("^(?:neft|imps|rtgs|upi|transfer|cash|cheque|your|you|a/?c|ac|acct|account|card|bank|net ?banking|rs|inr)\\b|^\u20b9|^[+\\d\\s/:.,-]*$", I)
    private val HONORIFIC = Regex("\\b(mr|mrs|ms|m/s|shri|smt)\\.\\s*", I)

    /**
     * Bank or provider names, each with the words and sender or package codes that name it. A
     * code counts only at the start of a word, so "purchase" never names Chase and "credited"
     * never names CRED. Order matters where one name holds another ("Central Bank of India").
     */
    private val BANKS: List<Pair<String, Regex>> = listOf(
        "HDFC Bank" to listOf("hdfc"),
        "Bank of Baroda" to listOf("bank of baroda", "bankofbaroda", "baroda", "bob"),
        "SBI" to listOf("sbi", "state bank", "cbssbi", "atmsbi"),
        "ICICI Bank" to listOf("icici"),
        "Axis Bank" to listOf("axis"),
        "PNB" to listOf("pnb", "punjab national"),
        "Kotak Mahindra Bank" to listOf("kotak"),
        "Canara Bank" to listOf("canara", "canbnk", "cnrb"),
        "Union Bank of India" to listOf("union bank", "unionb", "ubin"),
        "IndusInd Bank" to listOf("indusind", "indusb"),
        "IDFC First Bank" to listOf("idfc"),
        "Yes Bank" to listOf("yes bank", "yesbnk", "yesbank"),
        "Federal Bank" to listOf("federal bank", "fedbnk", "fedbk"),
        "AU Small Finance Bank" to listOf("au small", "aubank", "aubltd"),
        "RBL Bank" to listOf("rbl"),
        "Central Bank of India" to listOf("central bank", "centbk", "cbin"),
        "Indian Overseas Bank" to listOf("indian overseas", "iob"),
        "Indian Bank" to listOf("indian bank", "indbnk", "idib"),
        "Bank of India" to listOf("bank of india", "boiind", "bkid"),
        "UCO Bank" to listOf("uco bank", "ucobnk", "ucobk"),
        "Bank of Maharashtra" to listOf("bank of maharashtra", "mahabk"),
        "Punjab & Sind Bank" to listOf("punjab & sind", "psbank"),
        "Saraswat Bank" to listOf("saraswat"),
        "Cosmos Bank" to listOf("cosmos"),
        "Standard Chartered" to listOf("standard chartered", "scbank", "stanc"),
        "Citibank" to listOf("citibank", "citi bank", "citibk"),
        "OneCard" to listOf("onecard", "one card", "onecrd"),
        "HSBC" to listOf("hsbc"),
        "American Express" to listOf("american express", "amex"),
        "Paytm" to listOf("paytm"),
        "PhonePe" to listOf("phonepe", "phonpe"),
        "Google Pay" to listOf("google pay", "gpay", "nbu.paisa"),
        "Amazon Pay" to listOf("amazon pay", "amazonpay"),
        "Airtel Payments Bank" to listOf("airtel"),
        "BHIM" to listOf("bhim", "npci"),
        "CRED" to listOf("cred.club", "com.cred")
    ).map { (name, codes) -> name to Regex("(?<![a-z0-9])(?:" + codes.joinToString("|") { Regex.escape(it) } + ")", I) }

    fun parseSms(address: String?, body: String, timestampMillis: Long): ParsedNotificationResult {
        val text = body.replace(Regex("\\s+"), " ").trim()
        // The sender id ("VM-HDFCBK") names the bank more surely than a bank named in the text.
        return parseText(text, true, detectBank(address) ?: detectBank(text), null)
    }

    fun parse(packageName: String, title: String, text: String, timestampMillis: Long): ParsedNotificationResult {
        if (packageName.contains("messaging") || packageName.contains("mms") || packageName.contains("sms")) {
            return parseSms(title, text, timestampMillis)
        }
        val full = listOf(title, text).filter { it.isNotBlank() }.joinToString(". ").replace(Regex("\\s+"), " ").trim()
        // A bank named in the alert ("from HDFC Bank A/c XX1234") wins over the app that posted it.
        return parseText(full, false, detectBank(full) ?: detectBank(packageName), packageName)
    }

    /**
     * Names the bank or app from the stored source (an app package or an SMS sender), else from
     * the notes, whose sender sits in parentheses ("Auto-detected from SMS (VM-HDFCBK)").
     */
    fun resolveBankOrProvider(sourceAppPackage: String?, notes: String?): String? =
        detectBank(sourceAppPackage) ?: detectBank(notes)

    private fun detectBank(source: String?): String? {
        if (source.isNullOrBlank()) return null
        return BANKS.firstOrNull { it.second.containsMatchIn(source) }?.first
    }

    private fun parseText(text: String, needsBankContext: Boolean, bank: String?, packageName: String?): ParsedNotificationResult {
        val rejected = ParsedNotificationResult(isValidTransaction = false)
        if (OTP.containsMatchIn(SHARE_WARNING.replace(text, "")) || PROMO.containsMatchIn(text) || NOT_COMPLETED.containsMatchIn(text)) {
            return rejected
        }
        if (needsBankContext && !BANK_CONTEXT.containsMatchIn(text)) return rejected

        // The first direction word decides: "debited from A/c XX1234 and credited to VPA x" is a debit.
        val creditAt = CREDIT_WORDS.find(text)?.range?.first
        val debitAt = DEBIT_WORDS.find(text)?.range?.first
        if (creditAt == null && debitAt == null) return rejected
        val isCredit = debitAt == null || (creditAt != null && creditAt < debitAt)

        val amountPaise = findAmount(text)
        if (amountPaise <= 0L) return rejected

        val isCreditCard = CREDIT_CARD.containsMatchIn(text)
        val type = when {
            isCredit -> TransactionType.INCOME
            isCreditCard -> TransactionType.CREDIT_CARD_PURCHASE
            else -> TransactionType.EXPENSE
        }
        return ParsedNotificationResult(
            isValidTransaction = true,
            amountPaise = amountPaise,
            isCredit = isCredit,
            suggestedTransactionType = type,
            paymentChannel = findChannel(text, isCreditCard, packageName),
            bankOrProvider = bank,
            cardOrAccountLastDigits = (MASKED_DIGITS.find(text) ?: ENDING_DIGITS.find(text))?.groupValues?.get(1)?.takeLast(4),
            merchantOrPayee = findPayee(text, isCredit),
            bankReferenceNumber = REFERENCE.find(text)?.groupValues?.get(1)
        )
    }

    /** The first rupee amount not written after a balance or limit word, in paise. */
    private fun findAmount(text: String): Long {
        var previousEnd = 0
        for (match in AMOUNT.findAll(text)) {
            val before = text.substring(previousEnd, match.range.first).takeLast(20)
            previousEnd = match.range.last + 1
            if (BALANCE_WORDS.containsMatchIn(before)) continue
            return FinancialEngine.parseRupeesToPaise(match.groupValues[1])
        }
        return 0L
    }

    private fun findChannel(text: String, isCreditCard: Boolean, packageName: String?): PaymentChannel = when {
        Regex("\\bupi\\b|\\bvpa\\b|@[a-z]{2,}\\b", I).containsMatchIn(text) -> PaymentChannel.UPI
        isCreditCard || Regex("\\bcard\\b", I).containsMatchIn(text) -> PaymentChannel.CARD
        Regex("\\bneft\\b|\\bimps\\b|\\brtgs\\b|net ?banking|\\bift\\b|\\btrf\\b|\\btransfer", I).containsMatchIn(text) -> PaymentChannel.BANK_TRANSFER
        Regex("\\batm\\b|cash withdrawal", I).containsMatchIn(text) -> PaymentChannel.CASH
        Regex("\\bwallet\\b", I).containsMatchIn(text) -> PaymentChannel.WALLET
        packageName != null && Regex("upi|phonepe|paytm|paisa|npci", I).containsMatchIn(packageName) -> PaymentChannel.UPI
        else -> PaymentChannel.OTHER
    }

    /**
     * A debit's payee follows "to" or "at", a credit's follows "from" or "by", or stands before
     * "sent you". A name is preferred; a VPA is taken where no name stands ("by a/c linked to VPA
     * x@ybl").
     */
    private fun findPayee(rawText: String, isCredit: Boolean): String? {
        val text = HONORIFIC.replace(rawText, "$1 ")
        if (isCredit) {
            SENT_YOU.find(text)?.let { m ->
                val before = text.substring(0, m.range.first).split('.', ';', ':', '\n').lastOrNull { it.isNotBlank() }?.trim()
                if (before != null && before.length >= 2 && !NOT_A_PAYEE.containsMatchIn(before)) return before.take(40)
            }
        }
        for (lead in (if (isCredit) CREDIT_PAYEE else DEBIT_PAYEE).findAll(text)) {
            val rest = text.substring(lead.range.last + 1)
            VPA.find(rest)?.takeIf { it.range.first == 0 }?.let { return it.value }
            val name = PAYEE_END.find(rest)?.let { rest.substring(0, it.range.first) } ?: rest
            val cleaned = name.trim().take(40).trim()
            if (cleaned.length >= 2 && !NOT_A_PAYEE.containsMatchIn(cleaned)) return cleaned
            VPA.find(rest.take(40))?.let { return it.value }
        }
        if (!isCredit) CREDITED_PAYEE.find(text)?.let { return it.groupValues[1].trim() }
        return VPA.find(text)?.value
    }
}
