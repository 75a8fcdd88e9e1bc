/*
 * Checks two things as plain JVM calls: how NotificationParserEngine reads bank SMS and
 * payment-app notifications, and how ContactHelper builds display labels. The parser tests feed in
 * message texts and compare the parsed fields: validity, amount in paise, direction, suggested
 * type, channel, account or card digits, provider, payee and reference number. Texts that mention
 * money without being a completed transaction must come back invalid. These include OTPs, offers,
 * balance notices, scheduled debits and payment requests.
 */
package com.belnelor.moneymanager

import com.belnelor.moneymanager.autodetect.ContactHelper
import com.belnelor.moneymanager.autodetect.NotificationParserEngine
import com.belnelor.moneymanager.domain.model.PaymentChannel
import com.belnelor.moneymanager.domain.model.TransactionType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The parser's rules and ContactHelper's labels: plain functions, no Android host needed. */
class NotificationParserTest {
    /**
     * Parses a body from a sender ID or number, passing 0L as the last argument, which no
     * assertion here reads.
     */
    private fun sms(from: String, body: String) = NotificationParserEngine.parseSms(from, body, 0L)

    @Test fun debitAlertIsParsedAndOtpPromoBalanceAreRejected() {
        // Rs.1,250.50 becomes 125050 paise. "Sent" marks a debit, so the suggestion is an expense
        // and the payee is the name after "To".
        val p = sms("VM-HDFCBK", "Sent Rs.1,250.50 From HDFC Bank A/C x4321 To SWIGGY On 05/01/25 Ref 512345678901 Not You? Call 18002586161")
        assertTrue(p.isValidTransaction)
        assertEquals(125050L, p.amountPaise)
        assertFalse(p.isCredit)
        assertEquals(TransactionType.EXPENSE, p.suggestedTransactionType)
        assertEquals("4321", p.cardOrAccountLastDigits)
        assertEquals("HDFC Bank", p.bankOrProvider)
        assertEquals("SWIGGY", p.merchantOrPayee)
        assertEquals("512345678901", p.bankReferenceNumber)

        // Each text names an amount and an account but is not a completed transaction. The text
        // itself is the assertion message, so a failing case identifies itself.
        listOf(
            "OTP for txn of Rs 500.00 at AMAZON on HDFC Bank card XX4321 is 482913. Valid for 10 mins.",
            "Get a pre-approved personal loan of Rs 5,00,000 on your HDFC Bank A/c. Apply now!",
            "Available Bal in HDFC Bank A/c XX4321 on 05-JAN-25 is INR 10,000.00",
            "Rs 2,000 will be debited from A/c XX4321 on 07-JAN-25 towards your SIP mandate",
            "JOHN has requested Rs 300 from you on UPI. Ref 512345678901"
        ).forEach { assertFalse(it, sms("VM-HDFCBK", it).isValidTransaction) }
        // Chat from a person, with no account, card or payment rail named, is not an alert.
        assertFalse(sms("+919800000001", "I paid Rs 500 for dinner").isValidTransaction)
    }

    @Test fun amountsSkipBalancesAndKeepPaise() {
        // Indian digit grouping: 1,23,456.78 is 123456.78 rupees, stored as 12345678 paise.
        assertEquals(12345678L, sms("AD-SBIINB", "Your A/c X5555 is debited by INR 1,23,456.78 on 01Jan25 trf to JOHN DOE Refno 412345678901").amountPaise)
        // Amounts under a rupee keep their paise: 0.29 becomes 29.
        assertEquals(29L, sms("AD-SBIINB", "A/c X5555 credited with Rs.0.29 interest").amountPaise)
        // A single decimal digit is read as tenths: 120.0 is 12000 paise, not 1200.
        assertEquals(12000L, sms("AD-SBIINB", "Dear UPI user A/C X5555 debited by 120.0 on date 05Jan25 trf to CHAI POINT Refno 500512345678").amountPaise)
        // The balance comes first in the text, the debit second: the debit is the amount.
        assertEquals(50000L, sms("JD-ICICIB", "Avl Bal Rs 9,000.00. Rs 500.00 debited from A/c XX1111 via UPI").amountPaise)
    }

    @Test fun directionTypeAndChannel() {
        // "credited with" marks income, IMPS puts it on the bank transfer channel, and the payee
        // is the name after "from".
        val credit = sms("AX-ICICIT", "Dear Customer, Acct XX9876 is credited with Rs 5000.00 on 01-Jan-25 from ACME CORP. IMPS Ref No 498765432109")
        assertTrue(credit.isCredit)
        assertEquals(TransactionType.INCOME, credit.suggestedTransactionType)
        assertEquals(PaymentChannel.BANK_TRANSFER, credit.paymentChannel)
        assertEquals("ACME CORP", credit.merchantOrPayee)
        assertEquals("498765432109", credit.bankReferenceNumber)
        assertEquals("ICICI Bank", credit.bankOrProvider)

        // The first direction word decides: debited from the user's account, credited to the payee.
        val upi = sms("BP-AXISBK", "Rs 200 debited from A/c XX7777 and credited to chai.point@okaxis UPI Ref 400011112222")
        assertFalse(upi.isCredit)
        assertEquals(PaymentChannel.UPI, upi.paymentChannel)
        assertEquals("chai.point@okaxis", upi.merchantOrPayee)
        assertEquals("Axis Bank", upi.bankOrProvider)

        // A credit card spend gets its own type and the CARD channel. The digits after "ending"
        // are the card's last four.
        val card = sms("VM-HDFCBK", "Thank you for using your HDFC Bank Credit Card ending 8888 for Rs 2,499.00 at AMAZON on 05-01-2025")
        assertEquals(TransactionType.CREDIT_CARD_PURCHASE, card.suggestedTransactionType)
        assertEquals(PaymentChannel.CARD, card.paymentChannel)
        assertEquals("8888", card.cardOrAccountLastDigits)
        assertEquals("AMAZON", card.merchantOrPayee)

        // "purchase" must not name Chase, "credited" must not name CRED.
        val app = NotificationParserEngine.parse("com.google.android.apps.nbu.paisa.user", "RAVI KUMAR", "Paid you \u20b9350", 0L)
        assertTrue(app.isValidTransaction && app.isCredit)
        assertEquals("Google Pay", app.bankOrProvider)
        assertEquals("RAVI KUMAR", app.merchantOrPayee)
        assertEquals(PaymentChannel.UPI, app.paymentChannel)
        // The provider is found from the sender code in the SMS header.
        assertEquals("HDFC Bank", NotificationParserEngine.resolveBankOrProvider("VM-HDFCBK", "Auto-detected from SMS (VM-HDFCBK)"))
        // Without any text, the provider comes from the package name alone.
        assertEquals("PhonePe", NotificationParserEngine.resolveBankOrProvider("com.phonepe.app", null))
        // With no package and a text holding only these words, no provider is named.
        assertEquals(null, NotificationParserEngine.resolveBankOrProvider(null, "purchase credited"))
    }

    @Test fun displayLabelsFollowTheType() {
        // The type decides the prefix: expense types read "Paid to", and income types read
        // "Received from".
        assertEquals("Paid to Swiggy", ContactHelper.cleanTransactionDisplayLabel("Swiggy", TransactionType.EXPENSE))
        assertEquals("Received from Ravi", ContactHelper.cleanTransactionDisplayLabel("Ravi", TransactionType.INCOME))
        // With no name, a generic direction label is used, and a blank name counts as none.
        assertEquals("Paid (Debit)", ContactHelper.cleanTransactionDisplayLabel(null, TransactionType.CREDIT_CARD_PURCHASE))
        assertEquals("Received (Credit)", ContactHelper.cleanTransactionDisplayLabel(" ", TransactionType.REFUND))
        // A label stored with a direction (an imported export) is not doubled, and follows the type.
        assertEquals("Received from Ravi", ContactHelper.cleanTransactionDisplayLabel("Paid to Ravi", TransactionType.INCOME))
        // A transfer with no name gets no label at all.
        assertEquals(null, ContactHelper.cleanTransactionDisplayLabel(null, TransactionType.TRANSFER))
    }
}
